/*
 * Renders video channels on an AWT canvas through native methods and turns mouse input on the
 * canvas into view selections. A static block loads the native library that implements the drawing
 * methods. Each press and each release maps its point to a cell index within the current page of
 * the live layout, using the static sizes in MultiView. Matching indices make that view active, a
 * right click then opens a modal channel list for the pressed cell, and a double click moves the
 * canvas into or out of the full-screen window. The instance needs setMultiView before mouse
 * events arrive, because most handlers go through mMultiView.channelManager.
 */
package com.selnelor.view;

import com.selnelor.net.CommandProcess;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ImageRender extends Canvas implements MouseListener, MouseMotionListener {	
	private static final String TAG = "appletIamgeRender";	
	private MultiView mMultiView = null;	
	/**
	 * Holds up to 32 screens, one per slot passed to setPlayScreen. The constructor allocates the
	 * array.
	 */
	private PlayScreen mPlayScreen[] = null;
	public int renderChannel = 0;
	
	private int mWidth = 0;
	private int mHeight = 0;
	private int mChannel = 0;
	
	/**
	 * Each array gets 32 slots, which the constructor fills with empty strings.
	 */
	private String mTitle[] = null;
	private String mTime[] = null;
	
	public static int renderCount = 0;

	// Flag for full screen
	public static boolean isFullScreen = false;

	/**
	 * Page-relative cell indices from the most recent press (clickNumber1) and release
	 * (clickNumber2), computed with the same layout geometry. Because AWT delivers press, then
	 * release, then click, the right-click dialog reads the cell from the press that came before
	 * it.
	 */
	private int clickNumber1;
	private int clickNumber2;
	
	private int mChangeX;
	private int mChangeY;

	static {
		System.out.println("imagerender load00000");
		// Only Exception is caught inside run. A missing library raises UnsatisfiedLinkError,
		// which is an Error, so it passes out through doPrivileged to the outer catch.
		try {
			AccessController.doPrivileged(new PrivilegedAction() {
				@Override
				public Object run() {
					
					try {							
						// The library must load before any native method below is called, or that
						// call throws UnsatisfiedLinkError.
						System.loadLibrary(MultiView.realLibraryName);
						
					}
					catch (Exception exception) {
						System.out.println("Unable to load Mydll");
					}
					return null;
				}
			});
		}
		catch (UnsatisfiedLinkError e) {
		 System.out.println("load imagerender GG");
		}
	}

	/**
	 * All drawing, layout and snapshot work happens in the loaded library. Because update below
	 * only logs, repaint() never reaches this paint, so it runs only when AWT calls paint
	 * directly.
	 */
	public native void paint(Graphics g);
	public native void drawChannel(int channel, byte[] data, String cameraID, boolean IsPlayback);
	public native void setImageLayout(int layout, int width, int height, int length, int page);
	public native void setImageBorder(int channel);
	public native void snapShot(byte[] data);
	public native int getSnapShotSize(int type, int index);
	public native void setInstallFlag(boolean[] flag, int flags);


	public native void cleanView(int MaxPage, int Page);

	//contral rotate=================================
	public native int setRotateAngle(int [] angle, int fish);

	public native int setPlaybackSingleRotate(int fish, int handleR);
	//contral rotate=================================

	public ImageRender(){

	        this("No Title");
	}			
	public void setMultiView(MultiView mMultiView) {
			this.mMultiView = mMultiView;	
	}
	
	/**
	 * id must be 0 to 31, the array size set in the constructor; otherwise this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setPlayScreen(PlayScreen mPlayScreen, int id){
		
		this.mPlayScreen[id] = mPlayScreen;
	
	}
	/**
	 * title is not read. The constructor sets an AWT property, schedules the size change,
	 * registers its own listeners and allocates the per-view arrays.
	 */
	public ImageRender(String title) {
		
		// The sun.awt.noerasebackground property asks AWT not to clear the background before
		// painting, so native frames are drawn over the previous image without a blank flash.
		AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public Object run() {
				System.setProperty("sun.awt.noerasebackground","true");
				return null;
			}
		
		});
		
		// The size is applied later on the event dispatch thread, so right after construction the
		// canvas may still report its old size.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setSize(1920, 1080);

				setPreferredSize(new Dimension(1920, 1080));
			}
		});
		this.addMouseMotionListener(this);	
        this.addMouseListener(this);

		mTitle = new String[32];
		mTime = new String[32];
		for (int i=0; i<32; i++)
		{
			mTitle[i] = new String();
			mTime[i] = new String();
		}
		
		// The field initializer has already set this to null, so every construction allocates a
		// fresh 32-slot array.
		if (mPlayScreen == null){
			mPlayScreen = new PlayScreen[32];
		}
	}
	public void setChannels(int channel) {
		mChannel = channel;		
	}

	/**
	 * Packs each group of three bytes, most significant first, into one int. Leftover bytes are
	 * dropped, so a 7-byte array gives 2 values.
	 */
	private int[] byteToInt(byte[] data)
	{        
        	int[] result = new int[data.length/3];
        	
        	for (int i = 0, j = 0; i< result.length; i++) {
         		// Masking with 0xFF stops sign extension: byte 0x80 becomes 128, not -128, so it
         		// cannot spill ones into the high bits.
         		int b1 = data[j++] & 0xFF; //10xxxx & 0xFF = 10xxxx
            		int b2 = data[j++] & 0xFF;
            		int b3 = data[j++] & 0xFF;

            		// Example: bytes 0x12, 0x34, 0x56 give 0x123456.
            		result[i] = (b1 << 16) | (b2 << 8) | b3;
 
     		}
     		
     		return result;
	}
	
	public void setVideoData(String title, String time, int index){
	}
	
	public void setWidthHeight(int width, int height) {		
		this.mWidth = width;
		this.mHeight = height;		
	}	
	
	/**
	 * Overrides the Canvas default, which clears the area and calls paint. Here nothing is cleared
	 * or painted.
	 */
	public void update(Graphics g){
		
		System.out.println("updateupdateupdateupdateupdateupdateupdateupdate");
	}
	/**
	 * Synchronized, so calls made through this method on one instance reach native drawChannel one
	 * at a time.
	 */
	public synchronized void drawScreen(int index, byte[] data, String id, boolean IsPlayback) {
		drawChannel(index, data, id, IsPlayback);
	}
	
	/**
	 * The page is reduced modulo 32 before it reaches the native layout; the double-click path
	 * passes livePage without that step.
	 */
	public void setAppletLayout() {
		setImageLayout(MultiView.liveLayout, MultiView.liveAppletWidth, MultiView.liveAppletHeight, MultiView.riftLength, MultiView.livePage%32);
	}

	/**
	 * Walks up the container chain from mMultiView and returns the first Frame. Returns null if
	 * mMultiView is null or no ancestor is a Frame.
	 */
	private Frame findParentFrame(){
	
		Container p = mMultiView;
		while(p != null){

			if(p instanceof Frame){
			
				return (Frame)p;
			}
			p = p.getParent();
		}
		
		return null;
	}
	
	/**
	 * Modal list of the channel numbers on the current page. Clicking a row passes the pressed
	 * view and the chosen index to getChannelSwitch, then clears the view and closes the dialog.
	 */
	class MyDialog extends JDialog{
		
		public MyDialog(JFrame frame, int mouseX, int mouseY){
			
			super(frame, "Choose Camera Switch", true);

			Container contentPane = getContentPane();
			contentPane.setLayout(new FlowLayout());
			DefaultListModel listModel = new DefaultListModel();
			int n;
			
			// Height grows with the layout, 25 pixels per row for layouts 6 to 16 and 125 for
			// layout 4. Any other layout keeps the default dialog size.
			if (MultiView.liveLayout == 4){
				setSize(100, 125);
			}
			else if (MultiView.liveLayout == 6){
				setSize(100, 150);
			}
			else if (MultiView.liveLayout == 8){
				setSize(100, 200);
			}
			else if (MultiView.liveLayout == 9){
				setSize(100, 225);
			}
			else if (MultiView.liveLayout == 10){
				setSize(100, 250);
			}
			else if (MultiView.liveLayout == 16){
				setSize(100, 400);
			}

			for (n = 0; n < MultiView.liveLayout; n++) {
				// Lists only indices below 16, zero-padded to two digits. Example: layout 9, page
				// 1 covers indices 9 to 17, so CH10 to CH16 appear.
				if (MultiView.liveLayout * MultiView.livePage + n < 16) {
					String number = (MultiView.liveLayout * MultiView.livePage + n + 1 < 10)? "0": "";
					listModel.addElement("CH" + number + (MultiView.liveLayout * MultiView.livePage + n + 1));
				}
			}
			JList list = new JList(listModel);
			list.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					JList list = (JList)evt.getSource();
					// A list row is turned back into an absolute index by adding the page start.
					// For the first row at layout 4, page 1, that gives 4, shown as CH05.
					int index = MultiView.liveLayout * MultiView.livePage + list.locationToIndex(evt.getPoint());
					int channel1 = MultiView.liveLayout * MultiView.livePage + clickNumber1;
					System.out.println("index = " + index);
					System.out.println("channel1 = " + channel1);
					mMultiView.channelManager.getChannelSwitch(channel1, index);
					cleanView(MultiView.liveLayout, MultiView.livePage);
					dispose();
				}
			});
			contentPane.add(list);
			System.out.println("x = " + mouseX);
			System.out.println("y = " + mouseY);
			setLocation(mouseX+170,mouseY+274);
		}
	}
	
	/**
	 * Modal list of every channel, CH1 to CH channelAmount. Clicking a row assigns the chosen
	 * channel to the pressed view through ChannelManager's static fields and channelUpdate.
	 */
	class MyDialogChannelSwitchFW extends JDialog{
		
		public MyDialogChannelSwitchFW(JFrame frame, int mouseX, int mouseY){
			
			super(frame, "Choose Camera Switch", true);

			Container contentPane = getContentPane();
			contentPane.setLayout(new FlowLayout());
			System.out.println("asasasasa MultiView.liveLayout = "+MultiView.liveLayout);
			DefaultListModel listModel = new DefaultListModel();
			int n;
			
			if (MultiView.liveLayout == 4){
				setSize(100, 400);
			}
			else if (MultiView.liveLayout == 6){
				setSize(100, 400);
			}
			else if (MultiView.liveLayout == 8){
				setSize(100, 400);
			}
			else if (MultiView.liveLayout == 9){
				setSize(100, 400);
			}
			else if (MultiView.liveLayout == 10){
				setSize(100, 400);
			}
			else if (MultiView.liveLayout == 16){
				setSize(100, 400);
			}
				
			System.out.println("MultiView.channelAmount = "+MultiView.channelAmount);

			// Row n is labeled n+1, but its zero-based index is what the click handler uses as the
			// channel number.
			for (n = 0; n <MultiView.channelAmount; n++) {				
					listModel.addElement("CH" + (n+1));			
			}
			JList list = new JList(listModel);
			list.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					JList list = (JList)evt.getSource();
					// locationToIndex returns the row nearest the point, so the row index is the
					// zero-based channel.
					int realChannel2 = list.locationToIndex(evt.getPoint());
					int view1 = MultiView.liveLayout * MultiView.livePage + clickNumber1;
					int realChannel1 = mMultiView.channelManager.playScreen[view1].curChannel;
					int view2 = 0;
					
					// The loop does not stop at the first match, so view2 is the highest view
					// showing that channel. It stays 0 when no view shows it.
					for (int i=0; i<32; i++) {				
						if (mMultiView.channelManager.playScreen[i].curChannel == realChannel2) {
							view2 = i;
						}
					}

					// These static fields tell channelUpdate which view gets which channel. They
					// must be set before that call.
					ChannelManager.changeChannelView = view1;
					ChannelManager.changeChannelChannel = realChannel2;
					System.out.println("realChannel1 = " + realChannel1);
					System.out.println("realChannel2 = " + realChannel2);
					System.out.println("view1 = " + view1);
					System.out.println("view2 = " + view2);

					// Channels and parsers are paused before the update and channels are resumed
					// after it, so no stream is decoded while the mapping changes.
					mMultiView.channelManager.pauseChannels();	
					mMultiView.channelManager.pauseParsers();

					System.out.println("12121212");
					if(mMultiView.channelManager!=null)
					mMultiView.channelManager.channelUpdate();

				
					System.out.println("232323223");
					if(mMultiView.channelManager!=null)
					mMultiView.channelManager.resumeChannels();
					System.out.println("343434343434");
					
					setAppletLayout();
					cleanView(MultiView.liveLayout, MultiView.livePage);
					// Resetting the draw counters of both views makes them start over after the
					// switch.
					mMultiView.channelManager.playScreen[view2].drawChannelCount = 0;
					mMultiView.channelManager.playScreen[view1].drawChannelCount = 0;
					dispose();
				}
			});
			contentPane.add(list);
			System.out.println("x = " + mouseX);
			System.out.println("y = " + mouseY);
			setLocation(mouseX+170,mouseY+274);
		}
	}
	
	/**
	 * Variant with a fixed list of 16 channels that swaps the pressed view's channel with the view
	 * that already shows the chosen one. It calls setCurChannel on both views directly, without
	 * the static fields.
	 */
	class MyDialogChannelSwitch extends JDialog{
			
		public MyDialogChannelSwitch(JFrame frame, int mouseX, int mouseY){
			
			super(frame, "Choose Camera Switch", true);

			Container contentPane = getContentPane();
			contentPane.setLayout(new FlowLayout());
			DefaultListModel listModel = new DefaultListModel();
			int n;
			
			if (MultiView.liveLayout == 4){
				setSize(100, 400);
			}
			else if (MultiView.liveLayout == 6){
				setSize(100, 400);
			}
			else if (MultiView.liveLayout == 8){
				setSize(100, 400);
			}
			else if (MultiView.liveLayout == 9){
				setSize(100, 400);
			}
			else if (MultiView.liveLayout == 10){
				setSize(100, 400);
			}
			else if (MultiView.liveLayout == 16){
				setSize(100, 400);
			}
				
			for (n = 0; n <16; n++) {				
					listModel.addElement("CH" + (n+1));			
			}
			JList list = new JList(listModel);
			list.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					JList list = (JList)evt.getSource();
					int realChannel2 = list.locationToIndex(evt.getPoint());
					int view1 = MultiView.liveLayout * MultiView.livePage + clickNumber1;
					int realChannel1 = mMultiView.channelManager.playScreen[view1].curChannel;
					int view2 = 0;
					
					for (int i=0; i<32; i++) {				
						if (mMultiView.channelManager.playScreen[i].curChannel == realChannel2) {
							view2 = i;
						}
					}

					System.out.println("realChannel1 = " + realChannel1);
					System.out.println("realChannel2 = " + realChannel2);
					System.out.println("view1 = " + view1);
					System.out.println("view2 = " + view2);

					System.out.println("liveLayout == liveMode");
					mMultiView.channelManager.pauseChannels();	
					mMultiView.channelManager.pauseParsers();
					// Example: view1 shows channel 2, the user picks row 5, and view2 currently
					// shows 5. After these two calls view1 shows 5 and view2 shows 2.
					mMultiView.channelManager.playScreen[view1].setCurChannel(realChannel2);
					mMultiView.channelManager.playScreen[view2].setCurChannel(realChannel1);

					System.out.println("12121212");
					if(mMultiView.channelManager!=null)
					mMultiView.channelManager.channelUpdate();

				
					System.out.println("232323223");
					if(mMultiView.channelManager!=null)
					mMultiView.channelManager.resumeChannels();
					System.out.println("343434343434");
					
					// Unlike the other variant, no cleanView or draw-counter reset happens here.
					setAppletLayout();
					dispose();
				}
			});
			contentPane.add(list);
			System.out.println("x = " + mouseX);
			System.out.println("y = " + mouseY);
			setLocation(mouseX+170,mouseY+274);
		}
	}
	
	
	/**
	 * Handles three cases in order: a right click opens the channel switch, a second click of a
	 * double click toggles full screen, and any other click sends a tracking point when object
	 * selection is armed.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		
	        // Exact equality, so a right click made while a modifier key such as Shift is held
	        // does not match.
	        if(e.getModifiers() == InputEvent.BUTTON3_MASK )
	        {		
			System.out.println("it's a right click22222");
			
			int view1 = MultiView.liveLayout * MultiView.livePage + clickNumber1;
			System.out.println("GGGG GG G GGGG view1 == " + view1);

			// The switch is offered only in multi-view live mode, and only when the pressed view
			// index is below the channel count.
			if((MultiView.liveLayout != 1)&&(!mMultiView.channelManager.isPlayback)&&(view1<MultiView.channelAmount)){
				int x, y;
				x = e.getX();
				y = e.getY();
				// A null owner is allowed for JDialog. Because the dialog is modal, show() blocks
				// until the list click calls dispose.
				MyDialogChannelSwitchFW dlg = new MyDialogChannelSwitchFW(null, x, y);
				dlg.show();
			}			
	        }
		else if(e.getClickCount()==2){

                        // The first click of a double click has a click count of 1, so it has
                        // already passed through the single-click branch below.
                        if(!isFullScreen){
			
				System.out.println("appletIamgeRender it's a double click!");

				// Full screen uses the whole screen size, and setRiftLength is given those sizes
				// before the layout is rebuilt.
				Dimension dim = Toolkit.getDefaultToolkit().getScreenSize(); 						
				MultiView.fullScreenWidth = dim.width;
				MultiView.fullScreenHeight = dim.height;

				mMultiView.setRiftLength(MultiView.liveLayout, MultiView.fullScreenWidth, MultiView.fullScreenHeight);
				MultiView.fullscreen.setView(mMultiView);
				// Adding the canvas to another container removes it from its current parent, so
				// the full-screen window takes it over.
				MultiView.fullscreen.getContentPane().add(this);
				MultiView.fullscreen.setSize(dim.width, dim.height);
				MultiView.fullscreen.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
				MultiView.fullscreen.setResizable(false);
				MultiView.fullscreen.setVisible(true);
			
				repaint();
				setImageLayout(MultiView.liveLayout, MultiView.liveAppletWidth, MultiView.liveAppletHeight, MultiView.riftLength, MultiView.livePage);
				isFullScreen = true;
			}
			else{
	
				// Whatever is needed to put the canvas back is done in cancelFullScreen. This
				// branch only redraws, relays out and clears the flag.
				mMultiView.cancelFullScreen();

				repaint();
				setImageLayout(MultiView.liveLayout, MultiView.liveAppletWidth, MultiView.liveAppletHeight, MultiView.riftLength, MultiView.livePage);
				isFullScreen = false;
			}
                        
        	}
                else{
			if(CommandProcess.isObjectSelect){
				
				System.out.println("appletIamgeRender it's a simple click!");
				int mouseX = e.getX();
				int mouseY = e.getY();
				
				// map the click onto a 250x250 grid for the PTZ command
				float widthRate = (float)MultiView.liveAppletWidth / 250;
				float heightRate = (float)MultiView.liveAppletHeight / 250;
				
				// Example: with a 1000 by 500 canvas, widthRate is 4 and heightRate is 2, so a
				// click at (500, 250) sends (126, 126). Results run from 1 to 250.
				int realX = (int)(mouseX / widthRate)+1;
				int realY = (int)(mouseY / heightRate)+1;
				
				mMultiView.channelManager.ptzControl(CommandProcess.PTZ_NVR_EKB200_SelectTrackingObject, realX, realY);
				// Clearing the flag and resetting the cursor makes each armed selection send one
				// point only.
				CommandProcess.isObjectSelect = false;
				mMultiView.setDefaultCursor();			
			}
			else {
		
				System.out.println("appletIamgeRender CommandProcess.isObjectSelect == false");
			}
                }	

	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Sets clickNumber1 to the cell under the press. It returns early in object-select mode, so
	 * the previous cell is kept. A layout branch that matches no region also leaves the old value.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		
		System.out.println("mousePressed");
		if (CommandProcess.isObjectSelect) {		
			return;
		}		
	
			int xPos = e.getX();
			int yPos = e.getY();		

			// Layout 6: one large cell covering two-thirds of the width and height is 0, the
			// bottom row is 1 to 3, and the right column is 3 to 5. Example at 900 by 600 with a
			// gap of 0: (100, 500) gives 1, and (700, 500) gives 5.
			if (MultiView.liveLayout == 6){
			
				if((xPos<MultiView.liveAppletWidth*2/3+MultiView.riftLength)&&(yPos<MultiView.liveAppletHeight*2/3+MultiView.riftLength)){
					
					clickNumber1 = 0;
				}
				else if(xPos<MultiView.liveAppletWidth*2/3+MultiView.riftLength){
				
					clickNumber1 = xPos/(MultiView.liveAppletWidth/3)+1;
				}
				else{
				
					clickNumber1 = yPos/(MultiView.liveAppletHeight/3)+3;
				}
						
			}
			else if(MultiView.liveLayout == 8){
				
				// Layout 8: the large cell is the top-left three-quarters and is 0. The bottom row
				// is 1 to 3, and the right column, bottom corner included, is 4 to 7.
				if((xPos<MultiView.liveAppletWidth*3/4)&&(yPos<MultiView.liveAppletHeight*3/4)){
					
					clickNumber1 = 0;
				}
				else if(xPos<MultiView.liveAppletWidth*3/4){
				
					clickNumber1 = xPos/(MultiView.liveAppletWidth/4)+1;
				}
				else{
					clickNumber1 = yPos/(MultiView.liveAppletHeight/4)+4;
				}			
			}
                       else if(MultiView.liveLayout == 10){
                                // Layout 10: two cells fill the top half (0 to 1), then two rows
                                // of four follow: 2 to 5 and 6 to 9.
                                if(yPos < (MultiView.liveAppletHeight * 2 / 4)){
                                    clickNumber1 = xPos / (MultiView.liveAppletWidth / 2);
                                }
                                else if(yPos < (MultiView.liveAppletHeight * 3 / 4)){
                                    clickNumber1 = xPos / (MultiView.liveAppletWidth / 4)+2;
                                }
                                else{
                                    clickNumber1 = xPos / (MultiView.liveAppletWidth / 4)+6;
                                }
                        }
			else if (MultiView.liveLayout == 13) {
				
				// Layout 13: the top-left quarter block is 0, and the top-right area holds 1 to 2
				// above and 3 to 4 below. Full-width rows of four follow: 5 to 8, then 9 to 12.
				if (xPos < MultiView.liveAppletWidth*2/4+MultiView.riftLength && yPos < MultiView.liveAppletHeight*2/4+MultiView.riftLength){
					clickNumber1 = 0;
				}
				else if (xPos > MultiView.liveAppletWidth*2/4+MultiView.riftLength && yPos < MultiView.liveAppletHeight*2/4+MultiView.riftLength){
					if (yPos < MultiView.liveAppletHeight/4){
						clickNumber1 = xPos/(MultiView.liveAppletWidth/4)-1;
					}
					else{
						clickNumber1 = xPos/(MultiView.liveAppletWidth/4)-1+2;
					}
				}
				else if (yPos < MultiView.liveAppletHeight*3/4+MultiView.riftLength*2){
					clickNumber1 = xPos/(MultiView.liveAppletWidth/4+MultiView.riftLength)+5;
				}
				else {
					clickNumber1 = xPos/(MultiView.liveAppletWidth/4+MultiView.riftLength)+9;
				}
			}
			else if (MultiView.liveLayout == 20){

				// Layout 20 is a 5 by 4 grid read row by row. Example at 1000 by 800: (450, 250)
				// gives 2 + 1*5 = 7.
				clickNumber1 = xPos/(MultiView.liveAppletWidth/5) + yPos/(MultiView.liveAppletHeight/4)*5;
			}
			else if (MultiView.liveLayout == 32){

				// Layout 32: four large cells in the top-left three-quarters are 0 to 3, and small
				// cells fill the two right columns (4 to 9, 10 to 15). The two bottom rows come
				// next (16 to 23, 24 to 31), and the gap width widens the small-cell pitch.
				if (xPos < MultiView.liveAppletWidth*6/8+MultiView.riftLength*5 && yPos < MultiView.liveAppletHeight*6/8+MultiView.riftLength*5){
					clickNumber1 = xPos/(MultiView.liveAppletWidth*3/8) + yPos/(MultiView.liveAppletHeight*3/8)*2;
				}
				else if (xPos > MultiView.liveAppletWidth*6/8+MultiView.riftLength*5 && xPos < MultiView.liveAppletWidth*7/8+MultiView.riftLength*5 && yPos < MultiView.liveAppletHeight*6/8+MultiView.riftLength*5) {
					clickNumber1 = yPos/(MultiView.liveAppletHeight/8+MultiView.riftLength)+4;
				}
				else if (xPos > MultiView.liveAppletWidth*7/8+MultiView.riftLength*6 && yPos < MultiView.liveAppletHeight*6/8+MultiView.riftLength*5) {
					clickNumber1 = yPos/(MultiView.liveAppletHeight/8+MultiView.riftLength)+4+6;
				}
				else if (yPos > MultiView.liveAppletHeight*6/8+MultiView.riftLength*5 && yPos < MultiView.liveAppletHeight*7/8+MultiView.riftLength*5){
					clickNumber1 = xPos/(MultiView.liveAppletWidth/8+MultiView.riftLength)+10+6;
				}
				else if (yPos > MultiView.liveAppletHeight*7/8+MultiView.riftLength*6){
					clickNumber1 = xPos/(MultiView.liveAppletWidth/8+MultiView.riftLength)+10+6+8;
				}
				
			}
			else{
	
				// Other layouts are treated as a square grid whose side is the truncated square
				// root. Example: layout 9 at 900 by 600 with a press at (650, 450) gives 2 + 2*3 =
				// 8.
				clickNumber1 = xPos / (MultiView.liveAppletWidth/(int)Math.sqrt(MultiView.liveLayout))
				+ (yPos / (MultiView.liveAppletHeight/(int)Math.sqrt(MultiView.liveLayout)))*(int)Math.sqrt(MultiView.liveLayout); 
			}	

		System.out.println("mousePressed clickNumber1   = " + clickNumber1);
	}

	/**
	 * Computes clickNumber2 with the same geometry as mousePressed. Only when press and release
	 * fall in the same cell does that view become active, so a drag across cells selects nothing.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {

		System.out.println("mouseReleased");
		if (CommandProcess.isObjectSelect) {		
			return;
		}	
		int xPos = e.getX();
		int yPos = e.getY();

		if (MultiView.liveLayout == 6){
			
				if((xPos<MultiView.liveAppletWidth*2/3+MultiView.riftLength)&&(yPos<MultiView.liveAppletHeight*2/3+MultiView.riftLength)){
					
					clickNumber2 = 0;
				}
				else if(xPos<MultiView.liveAppletWidth*2/3+MultiView.riftLength){
				
					clickNumber2 = xPos/(MultiView.liveAppletWidth/3)+1;
				}
				else{
				
					clickNumber2 = yPos/(MultiView.liveAppletHeight/3)+3;
				}			
			}
			else if(MultiView.liveLayout == 8){
				
				if((xPos<MultiView.liveAppletWidth*3/4)&&(yPos<MultiView.liveAppletHeight*3/4)){
					
					clickNumber2 = 0;
				}
				else if(xPos<MultiView.liveAppletWidth*3/4){
				
					clickNumber2 = xPos/(MultiView.liveAppletWidth/4)+1;
				}
				else{
				
					clickNumber2 = yPos/(MultiView.liveAppletHeight/4)+4;
				}			
			}
                        else if(MultiView.liveLayout == 10){
                            if(yPos<MultiView.liveAppletHeight*2/4){
                                clickNumber2 = xPos/(MultiView.liveAppletWidth/2);
                            }
                            else {
                                if(yPos<MultiView.liveAppletHeight*3/4){
                                    clickNumber2 = xPos/(MultiView.liveAppletWidth/4)+2;
                                } else{
                                   clickNumber2 = xPos/(MultiView.liveAppletWidth/4)+6; 
                                }
                            }
                        }
			else if (MultiView.liveLayout == 13) {
				
				if (xPos < MultiView.liveAppletWidth*2/4+MultiView.riftLength && yPos < MultiView.liveAppletHeight*2/4+MultiView.riftLength){
					clickNumber2 = 0;
				}
				else if (xPos > MultiView.liveAppletWidth*2/4+MultiView.riftLength && yPos < MultiView.liveAppletHeight*2/4+MultiView.riftLength){
					if (yPos < MultiView.liveAppletHeight/4){
						clickNumber2 = xPos/(MultiView.liveAppletWidth/4)-1;
					}
					else{
						clickNumber2 = xPos/(MultiView.liveAppletWidth/4)-1+2;
					}
				}
				else if (yPos < MultiView.liveAppletHeight*3/4+MultiView.riftLength*2){
					clickNumber2 = xPos/(MultiView.liveAppletWidth/4+MultiView.riftLength)+5;
				}
				else {
					clickNumber2 = xPos/(MultiView.liveAppletWidth/4+MultiView.riftLength)+9;
				}
			}
			else if (MultiView.liveLayout == 20){

				clickNumber2 = xPos/(MultiView.liveAppletWidth/5) + yPos/(MultiView.liveAppletHeight/4)*5;
			}
			else if (MultiView.liveLayout == 32){

				if (xPos < MultiView.liveAppletWidth*6/8+MultiView.riftLength*5 && yPos < MultiView.liveAppletHeight*6/8+MultiView.riftLength*5){
					clickNumber2 = xPos/(MultiView.liveAppletWidth*3/8) + yPos/(MultiView.liveAppletHeight*3/8)*2;
				}
				else if (xPos > MultiView.liveAppletWidth*6/8+MultiView.riftLength*5 && xPos < MultiView.liveAppletWidth*7/8+MultiView.riftLength*5 && yPos < MultiView.liveAppletHeight*6/8+MultiView.riftLength*5) {
					clickNumber2 = yPos/(MultiView.liveAppletHeight/8+MultiView.riftLength)+4;
				}
				else if (xPos > MultiView.liveAppletWidth*7/8+MultiView.riftLength*6 && yPos < MultiView.liveAppletHeight*6/8+MultiView.riftLength*5) {
					clickNumber2 = yPos/(MultiView.liveAppletHeight/8+MultiView.riftLength)+4+6;
				}
				else if (yPos > MultiView.liveAppletHeight*6/8+MultiView.riftLength*5 && yPos < MultiView.liveAppletHeight*7/8+MultiView.riftLength*5){
					clickNumber2 = xPos/(MultiView.liveAppletWidth/8+MultiView.riftLength)+10+6;
				}
				else if (yPos > MultiView.liveAppletHeight*7/8+MultiView.riftLength*6){
					clickNumber2 = xPos/(MultiView.liveAppletWidth/8+MultiView.riftLength)+10+6+8;
				}
				
			}
			else{
	
				clickNumber2 = xPos / (MultiView.liveAppletWidth/(int)Math.sqrt(MultiView.liveLayout))
				+ (yPos / (MultiView.liveAppletHeight/(int)Math.sqrt(MultiView.liveLayout)))*(int)Math.sqrt(MultiView.liveLayout); 
			}

			System.out.println("mouseReleased clickNumber2   = " + clickNumber2);
		if(clickNumber2 == clickNumber1) {

			// The absolute view is the page start plus the cell. The below-32 limit is checked
			// only on pages after the first. Example: layout 16, page 2 starts at 32, so no cell
			// there is selected.
			if (MultiView.livePage>0){
				if(MultiView.liveLayout*MultiView.livePage+clickNumber2<32){
					int clickViewNumber = MultiView.liveLayout * MultiView.livePage + clickNumber2 ;
					System.out.println("clickViewNumber   = " + clickViewNumber);
					// activeScreen is set before mouseClickChangeAudio and setImageBorder run, and
					// both use the same view index.
					mMultiView.channelManager.activeScreen = clickViewNumber;		
					mMultiView.channelManager.commandProcess.mouseClickChangeAudio();
					setImageBorder(clickViewNumber);
				}
			}
			else{
				int clickViewNumber = MultiView.liveLayout * MultiView.livePage + clickNumber2 ;
				System.out.println("clickViewNumber   = " + clickViewNumber);
				mMultiView.channelManager.activeScreen = clickViewNumber;		
				mMultiView.channelManager.commandProcess.mouseClickChangeAudio();
				setImageBorder(clickViewNumber);
			}
		}

	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}
}
