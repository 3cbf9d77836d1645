/*
 * Turns reports from a USB HID gamepad into PTZ commands sent through the ChannelManager taken
 * from a MultiView. connectEKB200 finds the device whose product string contains "16-Button
 * gamepad", opens it by vendor and product id and starts this thread. run then reads reports in a
 * blocking loop, copies the first five bytes into ekbState, and maps bytes 3 and 4 to button
 * commands and bytes 0 to 2 to direction and zoom. disconnectEKB200 only clears mRun; the loop's
 * finally block closes the device and releases the manager. Because start() is called inside
 * connectEKB200, a second successful open on the same instance makes start() throw
 * IllegalThreadStateException.
 */
package com.selnelor.ekb;

import com.selnelor.net.CommandProcess;
import com.selnelor.view.ChannelManager;
import com.selnelor.view.MultiView;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class Ekb200 extends Thread implements Runnable {
	/**
	 * Pause in milliseconds at the end of every loop pass, so at most about ten reports a second
	 * are handled.
	 */
	private static final long READ_UPDATE_DELAY_MS = 100;

	enum EKB200Order {
		;
	}

	/**
	 * Written by disconnectEKB200 from another thread and read by the loop; volatile makes the
	 * change visible, but the loop sees it only after the current blocking read returns.
	 */
	private volatile boolean mRun = false;

	private ChannelManager mChannelManager = null;
	private MultiView mMultiView = null;

	/**
	 * Set from the last matching device in connectEKB200; if no device matches they keep 0 and are
	 * still passed to openById.
	 */
	private int VENDOR_ID;
	private int PRODUCT_ID;
	private static final int BUFSIZE = 2048;
	private HIDManager hidMgr = null;
	private HIDDevice hidDev = null;

	/**
	 * Button latch: set when a button byte sends a command and cleared only when both button bytes
	 * read 0, so a held button sends one command per press.
	 */
	private boolean isEkb200Action = false;

	/**
	 * Last values of report bytes 0 to 4, stored as signed bytes in -128..127; entries past the
	 * end of a short report keep their values from earlier reports.
	 */
	private int[] ekbState = null;
	
	/**
	 * Set by any direction or zoom command and cleared after PTZ_STOP is sent, so the stop goes
	 * out once per movement.
	 */
	private boolean isEkb200Move = false;
	
	/**
	 * Loads the hidapijni native library that the hidapi classes need. UnsatisfiedLinkError is an
	 * Error, so the inner catch(Exception) does not take it; it passes out of run() and
	 * doPrivileged to the outer catch, and the class still initializes.
	 */
	static // to load library
	{
		System.out.println("ekb200 load00000");
		try {
			
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {
						System.loadLibrary("hidapijni");
						System.out.println("ekb200  load");
					} catch (Exception e) {
						System.out.println("Unable to load audioEncode Mydll");
					}
					return null;
				}
			});
		} catch (UnsatisfiedLinkError ex) {

			System.out.println("load ekb200 GG");
		}

	}

	public Ekb200(MultiView _multiview) {
		System.out.println("new ekb200 constructor");
		mMultiView = _multiview;
		// The ChannelManager reference is read once here, so every later command goes to the
		// manager the MultiView held at construction.
		mChannelManager = mMultiView.channelManager;
		if (ekbState == null)
			ekbState = new int[5];
	}

	/**
	 * Returns "success" after starting the read thread and "fail" when the manager, the device
	 * list or the device cannot be had. It returns null when the HIDManager.getInstance call
	 * outside the inner try blocks throws IOException, the only IOException not caught earlier.
	 */
	public String connectEKB200() {
		try {
			HIDManager manager = null;
			HIDDeviceInfo[] devs = null;
			try{
				manager = HIDManager.getInstance();
				devs = manager.listDevices();
			}catch(Exception e){
				System.out.println("HIDManager Exception");
			}
			
			System.out.println("connectEKB2001111111");
			if (manager == null) {
				System.out.println("manager == null");
				return "fail";
			}
			if (devs == null) {
				System.out.println("devs == null");
				return "fail";
			}
			if (devs.length == 0) {
				System.out.println("devs.length == 0");
				return "fail";
			}
			
			System.out.println("devs.length = " + devs.length);

			// No break: when several devices match, the ids of the last one are kept, so two
			// matching pads leave the second pad's ids.
			for (int i = 0; i < devs.length; i++) {
				System.out.println("devs.length222222 = " + devs.length);
				System.out.println("devs[i].toString() = "
						+ devs[i].toString());
				if (devs[i].getProduct_string() == null) {
					continue;
				}

				if (devs[i].getProduct_string().indexOf("16-Button gamepad") != -1) {
					/* found device */
					System.out.println("devs[i].getProduct_id() = "
							+ devs[i].getProduct_id());
					System.out.println("devs[i].getVendor_id() = "
							+ devs[i].getVendor_id());
					 PRODUCT_ID = devs[i].getProduct_id();
					 VENDOR_ID = devs[i].getVendor_id();

				}
			}
			System.out.println("VENDOR_ID = " + VENDOR_ID);
			System.out.println("PRODUCT_ID = " + PRODUCT_ID);
			hidMgr = HIDManager.getInstance();
			try{
				// An exception from openById is printed and dropped; only the hidDev check below
				// decides the result.
				hidDev = hidMgr.openById(VENDOR_ID, PRODUCT_ID, null);
			}catch(Exception e){
				System.out.println("Exception e");
			}
			System.out.println("hidDev = " + hidDev);
			if (null == hidDev) {
				System.out.println("nullnullnullnullnullnullnullnullnull");
				return "fail";
			}
			start();
			System.gc();
			return "success";
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only asks the loop to stop; the device is closed by run's finally block once the loop exits.
	 */
	public void disconnectEKB200() {
		mRun = false;
	}

	public void run() {

		mRun = true;

		isEkb200Action = false;
		int reportLength = 0;

		try {
			try {
				byte[] buf = new byte[BUFSIZE];
				// Blocking mode makes read wait for a report instead of returning 0 at once, so
				// the loop does not spin between reports.
				hidDev.enableBlocking();
				while (Thread.currentThread().isInterrupted() == false && mRun) {

					reportLength = hidDev.read(buf);
					
					System.out.println("reportLength = "
							+ reportLength);
					// ekbState holds the first 5 bytes; the rest of a longer report is not used.
					for (int i = 0; i < reportLength && i < ekbState.length; i++) {
						// buf is a byte array, so values are sign-extended: a byte of 0x80 becomes
						// -128, which is why the bit-7 cases below test -128.
						ekbState[i] = buf[i];
					}
					// The latch is tested only before the button loop, so a report with one bit
					// set in byte 3 and one in byte 4 sends both commands.
					if (!isEkb200Action) {

						// ekbState[3] and ekbState[4] hold the button bitmasks
						for (int i =3; i < reportLength; i++) {	

						// Indexes past 4 match no case, so longer reports add nothing here. Each
						// branch ends in continue, which advances the for loop and keeps case 3
						// from falling into case 4.
						switch(i) {
						case 3:
							// Only an exact single bit matches; two buttons in the same byte, such
							// as 3, fall to default and send nothing. Bits 0 to 7 pick entries 0
							// to 7 of MultiView.ekb200Action and ekb200Value.
							switch(ekbState[i]) {
							case 1:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[0],
										MultiView.ekb200Value[0]);
									isEkb200Action = true;
									continue;
							case 2:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[1],
										MultiView.ekb200Value[1]);
								isEkb200Action = true;
								continue;
							case 4:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[2],
										MultiView.ekb200Value[2]);
								isEkb200Action = true;
								continue;
							case 8:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[3],
										MultiView.ekb200Value[3]);
								isEkb200Action = true;
								continue;
							case 16:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[4],
										MultiView.ekb200Value[4]);
								isEkb200Action = true;
								continue;
							case 32:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[5],
										MultiView.ekb200Value[5]);
								isEkb200Action = true;
								continue;
							case 64:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[6],
										MultiView.ekb200Value[6]);
								isEkb200Action = true;
								continue;
							case -128:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[7],
										MultiView.ekb200Value[7]);				
								isEkb200Action = true;
								continue;
							default:
								continue;
								}	
						case 4:
							// Bits 0 to 3 use entries 8 to 11 of the MultiView tables; bits 4 to 7
							// send fixed iris and focus commands with value 3.
							switch(ekbState[i]) {
							case 16:
								mChannelManager.ptzControl(
										CommandProcess.PTZ_IRISOPEN, 3);  	
								isEkb200Action = true;
								continue;
							case 32:
								mChannelManager.ptzControl(
										CommandProcess.PTZ_IRISCLOSE, 3);
								isEkb200Action = true;
								continue;
							case 64:
								mChannelManager.ptzControl(
										CommandProcess.PTZ_FOCUSNEAR, 3);
								isEkb200Action = true;
								continue;
							case 1:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[8],
										MultiView.ekb200Value[8]);
									isEkb200Action = true;
									continue;
							case 2:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[9],
										MultiView.ekb200Value[9]);
								isEkb200Action = true;
								continue;
							case 4:
								mChannelManager.ptzControl(
										MultiView.ekb200Action[10],
										MultiView.ekb200Value[10]);
								isEkb200Action = true;
								continue;
							case 8:
								System.out.println("MultiView.ekb200Action[11] = " + MultiView.ekb200Action[11]);
								mChannelManager.ptzControl(
										MultiView.ekb200Action[11],
										MultiView.ekb200Value[11]);
								isEkb200Action = true;
								continue;
							case -128:
								mChannelManager.ptzControl(CommandProcess.PTZ_FOCUSFAR, 3);							
								isEkb200Action = true;
								continue;
							default:
							continue;
							}
						
					} // end switch
						
				} 
					
				}			
					// Bytes 0 and 1 both at -128 count as idle, like the zoom axis below, and skip
					// every direction check.
					if ((ekbState[0] == -128) && ekbState[1] == -128){	
						}
					else{
							// Thresholds work on signed bytes in -128..127; for example
							// ekbState[0]=120 with ekbState[1]=50 sends PTZ_UP and also
							// PTZ_LEFTUP, because the checks are independent ifs.
							if (ekbState[1] <= 110 && ekbState[1] >= 0
									&& (ekbState[0] > 100 || ekbState[0] < -100)) 
							{	
								mChannelManager.ptzControl(CommandProcess.PTZ_UP, 5);
								isEkb200Move = true;
							}

							if (ekbState[1] <= -1 && ekbState[1] >= -110
									&& (ekbState[0] > 100 || ekbState[0] < -100)) { 
								mChannelManager.ptzControl(CommandProcess.PTZ_DOWN, 5);
								isEkb200Move = true;
							}

							if (ekbState[0] <= 110 && ekbState[0] >= 0
									&& (ekbState[1] > 100 || ekbState[1] < -100)) { 
								mChannelManager.ptzControl(CommandProcess.PTZ_LEFT, 5);
								isEkb200Move = true;
							}

							if (ekbState[0] <= -1 && ekbState[0] >= -110
									&& (ekbState[1] > 100 || ekbState[1] < -100)) {
								mChannelManager.ptzControl(CommandProcess.PTZ_RIGHT, 5);	
								isEkb200Move = true;
							}
						
							// The diagonal checks overlap the straight ones and are not exclusive.
							// For example, ekbState[0]=50 and ekbState[1]=50 fail every straight
							// check, because neither is beyond ±100, and send only PTZ_LEFTUP.
							if (ekbState[0] <= 128 && ekbState[0] >= 0 
									&& ekbState[1] <= 100 && ekbState[1] >= 0 ) {
								mChannelManager.ptzControl(CommandProcess.PTZ_LEFTUP, 5);	
								isEkb200Move = true;
							}
							
							if (ekbState[0] <= -1 && ekbState[0] >= -127 
									&& ekbState[1] <= 100 && ekbState[1] >= 0) {
								mChannelManager.ptzControl(CommandProcess.PTZ_RIGHTUP, 5);
								isEkb200Move = true;
							}
							
							if (ekbState[0] <= 128 && ekbState[0] >= 0 
									&& ekbState[1] >= -100 && ekbState[1] < -1) {
								mChannelManager.ptzControl(CommandProcess.PTZ_LEFTDOWN, 5);
								isEkb200Move = true;
							}
							
							if (ekbState[0] <= -1 && ekbState[0] >= -127
									&& ekbState[1] >= -100 && ekbState[1] < -1) {
								mChannelManager.ptzControl(CommandProcess.PTZ_RIGHTDOWN, 5);
								isEkb200Move = true;
							}
						}
					
					// -128 on the zoom axis is treated as idle; 0..99 zooms out and -99..-1
					// zooms in.
					if(ekbState[2] == -128){

					} else if (ekbState[2] < 100 && ekbState[2] >= 0) {
						mChannelManager.ptzControl(CommandProcess.PTZ_ZOOMOUT, 3);
						isEkb200Move = true;

					}
					// Zoom values of 100 or more, or of -100 or less other than -128, match
					// neither zoom branch and send nothing.
					if(ekbState[2] > -100 && ekbState[2] <= -1){
						mChannelManager.ptzControl(CommandProcess.PTZ_ZOOMIN, 3);
						isEkb200Move = true;						
					}
					
					System.out.println("END");
					if(ekbState[3] == 0 && ekbState[4] == 0){//버튼 떼거나 
						// Clearing the latch here re-arms the button handling for the next report.
						isEkb200Action = false;
					}					
				
								// Sends PTZ_STOP once, only after a move and only when every axis
								// is beyond ±110 and no button is held; the 200 ms wait comes
								// first.
								if ((ekbState[0] > 110 || ekbState[0] < -110)
								&& 	(ekbState[1] > 110 || ekbState[1] < -110)
								&&	(ekbState[2] > 110 || ekbState[2] < -110)
								&& ekbState[3]==0
								&& ekbState[4]==0
								&& isEkb200Move == true  			
								) {	//스톱 컨트롤					
									try {
										sleep(200);
									} catch (InterruptedException e) {
										// Restoring the interrupt flag lets the while condition
										// end the loop after this pass.
										Thread.currentThread().interrupt();
									}
									mChannelManager.ptzControl(CommandProcess.PTZ_STOP, 3);
									isEkb200Move = false;
								}

				try {
					sleep(READ_UPDATE_DELAY_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}}

		finally {

			// Runs however the loop ends, whether by mRun, by interruption or by an IOException
			// from read, so the device is closed before the manager is released.
			hidDev.close();
			hidMgr.release();
			System.gc();

		}
	} catch (IOException e) {
		// IOExceptions from enableBlocking, read or close land here, after the finally block has
		// run.
		System.out.println(e.getMessage());
		e.printStackTrace();
	}
		System.gc();
		Runtime.getRuntime().gc();
	}
}
