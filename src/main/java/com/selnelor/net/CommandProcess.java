/*
 * Defines the task codes for PTZ, playback, logging and tracking, and the staging fields that
 * carry one command to the thread that runs it. The public command methods fill task and the
 * values on the receiving instance. newCommand supplies the instance that startTask fills and
 * starts, so which run() executes depends on what newCommand returns. In this class run is empty
 * and the audio and channel hooks do nothing beyond a print, so commands sent through a plain
 * CommandProcess have no effect.
 */
package com.selnelor.net;

import com.selnelor.view.ChannelManager;
import com.selnelor.view.MultiView;

/**
 * Base for PTZ, playback and log commands: each call stores its arguments in fields and starts
 * a copy of this process, with those arguments, that runs run() on its own thread.
 */
public class CommandProcess extends Thread {
	private static final String TAG = "CommandProcess";

	protected static final int AUDIO_ON = 0;
	protected static final int AUDIO_OFF = 1;
	protected static final int CHANNEL_UPDATE = 2;
	protected static final int AUDIO_CHANNEL_UPDATE = 3;
	
    public static final int ERROR = 0x00;
    public static final int INFO =  0x01;
    
    /**
     * PTZ command codes; Ekb200 sends them too.
     */
    public static final int PTZ_STOP		    = 0x0A;
    /**
     * Task codes in this class run from 0x0A to 0x42 with each value used once, so PTZ, playback,
     * log and tracking commands can share the one task field.
     */
    public static final int PTZ_UP			    = 0x0B;
    public static final int PTZ_DOWN			= 0x0C;
    public static final int PTZ_LEFT			= 0x0D;
    public static final int PTZ_RIGHT			= 0x0E;
    public static final int PTZ_ZOOMIN		    = 0x0F;
    public static final int PTZ_ZOOMOUT		    = 0x10;
    public static final int PTZ_FOCUSNEAR		= 0x11;
    public static final int PTZ_FOCUSFAR		= 0x12;
    public static final int PTZ_IRISOPEN		= 0x13;
    public static final int PTZ_IRISCLOSE		= 0x14;
    public static final int PTZ_AUTOPANRUN	    = 0x15;
    public static final int PTZ_AUTOPANSTOP	    = 0x16;
    public static final int PTZ_PATTERN		    = 0x17;
    public static final int PTZ_TOUR			= 0x18;
    public static final int PTZ_OSDOPEN		    = 0x19;
    public static final int PTZ_OSDCLOSE		= 0x1D;
    public static final int PTZ_PRESET_GO		= 0x1A;
    public static final int PTZ_PRESET_SET	    = 0x1B;
    public static final int PTZ_PRESET_CLEAR	= 0x1C;
    
    //playback control
    public static final int PLAYBACK_PLAY           = 0x1E;
    public static final int PLAYBACK_BACKWARD       = 0x1F;
    public static final int PLAYBACK_STEPBACKWARD   = 0x20;
    public static final int PLAYBACK_FORWARD       = 0x21;
    public static final int PLAYBACK_STEPFORWARD   = 0x22;
    public static final int PLAYBACK_PAUSE   	   = 0x23;
    /**
     * Mouse_Click takes 0x24, inside the playback range, between PAUSE and FASTBACKWARD.
     */
    public static final int Mouse_Click   =  0x24;
    public static final int PLAYBACK_FASTBACKWARD   = 0x25;
    public static final int PLAYBACK_FASTFORWARD   = 0x26;
    public static final int PLAYBACK_STOP   	   = 0x27;
    public static final int PLAYBACK_SLOWBACKWARD   = 0x28;
    public static final int PLAYBACK_SLOWFORWARD   = 0x29;
    
    public static final int PTZ_LEFTUP		    = 0x2A;
    public static final int PTZ_LEFTDOWN		= 0x2B;
    public static final int PTZ_RIGHTUP		    = 0x2C;
    public static final int PTZ_RIGHTDOWN		= 0x2D;
    
    public static final int SAVE_LOGFILE        = 0x2E;
    
    public static final int PTZ_AUTOPANSetLeft= 0x2F;
    public static final int PTZ_AUTOPANSetRight= 0x30;
    
    public static final int PTZ_PATTERNStart = 0x31;
    public static final int PTZ_PATTERNStop = 0x32;
    public static final int PTZ_PATTERNClear = 0x33;
    public static final int PTZ_PATTERNRun= 0x34;
    
    public static final int PTZ_NVR_AUTOPANRUN	    = 0x35;
   
    public static final int PTZ_NVR_AUTOTRACKING_POINTSET	    = 0x36;
    public static final int PTZ_NVR_AUTOTRACKING_POINTCLEAR	    = 0x37;
    public static final int PTZ_NVR_AUTOTRACKING_POINTRUN	    = 0x38;
    
    public static final int PTZ_NVR_AUTOTRACKING_SETLIMITUP	    = 0x39;
    public static final int PTZ_NVR_AUTOTRACKING_SETLIMITDOWN	    = 0x3A;
    public static final int PTZ_NVR_AUTOTRACKING_SETLIMITLEFT	    = 0x3B;
    public static final int PTZ_NVR_AUTOTRACKING_SETLIMITRIGHT	    = 0x3C;
    public static final int PTZ_NVR_AUTOTRACKING_SETLIMITCLEAR	    = 0x3D;
    public static final int PTZ_NVR_GOTOHOME    = 0x3E;
    
    public static final int FULL_SCREEN = 0x3F;
    
    public static final int PTZ_NVR_EKB200_SetAutoTracking = 0x40;
    public static final int PTZ_NVR_EKB200_SelectTrackingObject = 0x41;
    public static final int PTZ_NVR_EnableAutoTracking = 0x42;
    
    
    protected ChannelManager chMgr = null;
    protected MultiView mMultiView = null;
    
    /**
     * Staged by the public command methods and copied by startTask; only the fields a method sets
     * change, and the rest keep their earlier values.
     */
    protected int task;
    protected int ptzValue;
    protected int xValue;
    protected int yValue;
	
    /**
     * Static, so one flag is shared by every instance; setObjectSelect sets it and nothing in this
     * class clears it.
     */
    public static boolean isObjectSelect = false;
    
	public CommandProcess(MultiView _MultiView){
		this.mMultiView = _MultiView;
		// Taken from the MultiView once, at construction.
		this.chMgr = mMultiView.channelManager;
	}
	
	public void setAudio(boolean _switch){
		
	}
	public void channelUpdate(){
		System.out.println("CommandProcess   channelUpdate Not implemented");
		
	}
	public void mouseClickChangeAudio()
	{
		
	}
	
	public void setObjectSelect(){
		isObjectSelect = true;
	}
	/**
	 * Sets only task and ptzValue; xValue and yValue from any earlier two-value call are copied
	 * along unchanged.
	 */
	public void ptzControl(int _action, int _value){
		this.task = _action;
		this.ptzValue = _value;
		startTask();
	}
	
	/**
	 * Two-value form; ptzValue keeps its earlier value and travels with the command.
	 */
	public void ptzControl(int _action, int _value,int _value2){
		this.task = _action;
		this.xValue = _value;
		this.yValue = _value2;
		startTask();
	}
	
	/**
	 * Only task changes; the PTZ values of the last PTZ call travel with the playback command.
	 */
	public void playback(int _action){
		this.task = _action;
		startTask();
	}
	public void saveLogFile(int _action){
		this.task= _action;
		startTask();
	}
	
	/**
	 * Runs the command on a copy that holds its own task and values, so that a call made right
	 * after this one cannot change them before the command reads them.
	 */
	protected void startTask(){
		// Each call starts a separate thread, so commands sent in quick succession may run in any
		// order.
		CommandProcess command = newCommand();
		command.chMgr = chMgr;
		command.task = task;
		command.ptzValue = ptzValue;
		command.xValue = xValue;
		command.yValue = yValue;
		command.start();
	}
	
	/**
	 * Decides which run() executes the command; here it returns a plain CommandProcess.
	 */
	protected CommandProcess newCommand(){
		return new CommandProcess(mMultiView);
	}
	/**
	 * Empty here, so a command started from this class ends at once.
	 */
	public void run(){
		}

}
