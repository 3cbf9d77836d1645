/*
 * Turns user actions on a camera view into HTTP GET commands for a device. Public methods such as
 * setAudio, channelUpdate and mouseClickChangeAudio store a task code in the inherited task field
 * and then call startTask. run switches on that code and builds a URL from the channel manager's
 * base URL plus command parameters. It sends the URL through one of three senders, which differ in
 * how they treat the XML reply. Toggling full screen is the one task that makes no request; it
 * runs on the Swing event thread.
 */
package com.selnelor.net;

import com.selnelor.view.ImageRender;
import com.selnelor.view.MultiView;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class PARACommandProcess extends CommandProcess implements Runnable
{	
	private static final String TAG = "PARACommandProcess";
	
	public PARACommandProcess(MultiView _MultiView) 
	{
		super(_MultiView);
	}
	
	/**
	 * Returns a new PARACommandProcess tied to the same MultiView, so copies made through the base
	 * class keep this subclass's dispatch in run.
	 */
	protected CommandProcess newCommand()
	{
		return new PARACommandProcess(mMultiView);
	}
	
	/**
	 * Picks the task from the flag: true gives AUDIO_ON and false gives AUDIO_OFF. Both send the
	 * same base URL, and run starts or stops local audio only after the device answers with result
	 * 1.
	 */
	public void setAudio(boolean _switch) 
	{
		if (_switch) 
		{
			task = AUDIO_ON;
		} 
		else 
		{
			task = AUDIO_OFF;
		}
		System.out.println("PARACommandProcess   setAudio");
		// task is assigned before startTask, because run dispatches on whatever value task holds
		// when it executes.
		startTask();
	}
	
	public void channelUpdate() 
	{
		// Sends the channel manager's base URL unchanged, with no cmd parameters appended.
		System.out.println("PARACommandProcess   Received Channel Update Command");
		task = CHANNEL_UPDATE;
		startTask();		
	}
	
	public void mouseClickChangeAudio() 
	{
		System.out.println("PARACommandProcess   mouseClickChangeAudio");
		// Like channelUpdate, this sends the bare base URL. Any change in audio comes from what
		// that URL carries, not from extra parameters added here.
		task = Mouse_Click;
		startTask();
	}
	
	/**
	 * Performs a GET on the URL and reads the "result" element of the XML reply as a long. Only
	 * the value 1 counts as success. For example, a reply whose result is 0 makes this return
	 * false. The audio cases in run use that boolean, and most other cases ignore it.
	 */
	protected boolean sendCommand(String targetURL) throws Exception 
	{
		long result = -1;
		// 發送
		System.out.println("PARACommandProcess  Sending:" + targetURL);
		String respXml = NetUtils.executeHttpGet(targetURL);
		// 處理回應的xml
		result = NetUtils.getXmlValue("result", respXml);
		System.out.println("PARACommandProcess  result:   " + result);
		if (result == 1) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	/**
	 * Same request and parsing as sendCommand, but the parsed result is also passed to the view's
	 * auto-tracking callback before returning. The callback fires on success and on failure alike.
	 * It receives the raw code, so the view can tell 1 from other values.
	 */
	protected boolean sendTrackingCommand(String targetURL) throws Exception 
	{
		long result = -1;
		// 發送
		System.out.println("PARACommandProcess  Sending:" + targetURL);
		String respXml = NetUtils.executeHttpGet(targetURL);
		// 處理回應的xml
		result = NetUtils.getXmlValue("result", respXml);
		System.out.println("PARACommandProcess  result:   " + result);
		if (result == 1) 
		{
			// The long result is narrowed to int for the callback. Values outside the int range
			// would wrap, while small codes such as 0 or 1 pass through unchanged.
			mMultiView.callbackAutoTrackingMessage((int)result);
			return true;
		} 
		else
		{
			mMultiView.callbackAutoTrackingMessage((int)result);
			return false;
		}
	}
	
	/**
	 * Issues the GET and logs it. The SAVE_LOGFILE case in run does not look at the boolean this
	 * returns.
	 */
	protected boolean sendLogCommand(String targetURL) throws Exception 
	{
		long result = -1;
		// 發送
		System.out.println("PARACommandProcess  Sending:" + targetURL);
		// the response is not parsed, so result stays -1
		NetUtils.executeHttpGet(targetURL);
		System.out.println("PARACommandProcess  result:   " + result);
		if (result == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Toggles between the embedded view and a window the size of the screen, based on the static
	 * ImageRender.isFullScreen flag. It must run on the Swing event thread; run arranges this
	 * through invokeAndWait.
	 */
	protected void setFullScreen() throws Exception 
	{
		if (!ImageRender.isFullScreen) 
		{
			System.out.println("PARACommandProcess it's a double click!");
			// For example, a 1920x1080 display stores 1920 and 1080 in the static MultiView
			// fields. setRiftLength then recomputes the live layout for that size, and the shared
			// window is sized to match.
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			MultiView.fullScreenWidth = dim.width;
			MultiView.fullScreenHeight = dim.height;
			mMultiView.setRiftLength(MultiView.liveLayout, MultiView.fullScreenWidth, MultiView.fullScreenHeight);
			MultiView.fullscreen.setView(mMultiView);
			// Adding the renderer to the full-screen content pane moves it out of its current
			// parent, because a Swing component can have only one parent at a time.
			MultiView.fullscreen.getContentPane().add(mMultiView.imagerender);
			MultiView.fullscreen.setSize(dim.width, dim.height);
			// Closing the window hides it instead of disposing it, so the same static fullscreen
			// frame can be shown again on a later toggle.
			MultiView.fullscreen.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			MultiView.fullscreen.setResizable(false);
			MultiView.fullscreen.setVisible(true);
			mMultiView.imagerender.setAppletLayout();
			// The flag is set only after every step above succeeds. If one throws, the flag keeps
			// its old value and the next toggle tries to enter full screen again.
			ImageRender.isFullScreen = true;
		}
		else
		{
			// The leaving path restores the view through cancelFullScreen, then reapplies the
			// normal layout before clearing the flag.
			mMultiView.cancelFullScreen();
			mMultiView.imagerender.setAppletLayout();
			ImageRender.isFullScreen = false;	
		}
	}

	public void run() 
	{
		// The base class's run executes first. The switch below then sends exactly one command for
		// the current task.
		super.run();
		
		String targetURL = null;
		
		try
		{
			switch (task)
			{
				case AUDIO_ON:
					// Local audio changes only when the device answers with result 1. A rejected
					// or failed request leaves the audio state unchanged.
					if (sendCommand(chMgr.getTargetUrl())) 
					{
						chMgr.startAudio();
					}
					break;
					
				case AUDIO_OFF:
					if (sendCommand(chMgr.getTargetUrl())) 
					{
						chMgr.stopAudio();
					}
					break;
					
				case CHANNEL_UPDATE:
					System.out.println("PARACommandProcess   Channel Update");
					// The result is ignored here. The request is sent, and no local state depends
					// on the answer.
					sendCommand(chMgr.getTargetUrl());
					break;
					
				case PTZ_STOP:
					// PTZ cases start from the PTZ base URL, not the stream URL. The appended text
					// begins with "&", so the base is expected to already contain a query string.
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=stop";
					sendCommand(targetURL);
					break;
					
				case PTZ_UP:
					// With ptzValue 5, PTZ_UP appends "&cmd=ptz_ctrl&action=tilt&value=up&step=5".
					// The other directional, zoom, focus and iris cases follow the same pattern
					// with their own action and value.
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=tilt&value=up&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_DOWN:
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=tilt&value=down&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_LEFT:
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=pan&value=left&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_RIGHT:
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=pan&value=right&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_ZOOMIN:
					System.out.println("PARACommandProcess   PTZ ZOOMIN");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=zoom&value=in&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_ZOOMOUT:
					System.out.println("PARACommandProcess   PTZ ZOOMOUT");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=zoom&value=out&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_FOCUSNEAR:
					System.out.println("PARACommandProcess   PTZ_FOCUSNEAR");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=focus&value=near&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_FOCUSFAR:
					System.out.println("PARACommandProcess   PTZ_FOCUSFAR");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=focus&value=far&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_IRISOPEN:
					System.out.println("PARACommandProcess   PTZ_IRISOPEN");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=iris&value=open&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_IRISCLOSE:
					System.out.println("PARACommandProcess   PTZ_IRISCLOSE");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=iris&value=close&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_AUTOPANRUN:
					System.out.println("PARACommandProcess   PTZ_AUTOPANRUN");
					targetURL = chMgr.getPTZTargetUrl();
					// This sends a fixed value of "run" and does not read ptzValue.
					targetURL += "&cmd=ptz_ctrl&action=auto_pan&value=run";
					sendCommand(targetURL);
					break;
					
				case PTZ_PATTERN:
					System.out.println("PARACommandProcess   PTZ_PATTERN");
					targetURL = chMgr.getPTZTargetUrl();
					// For pattern, tour and the three preset actions, ptzValue fills the value
					// parameter directly instead of a step.
					targetURL += "&cmd=ptz_ctrl&action=pattern&value="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_TOUR:
					System.out.println("PARACommandProcess   PTZ_TOUR");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=go_tour&value="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_PRESET_GO:
					System.out.println("PARACommandProcess   PTZ_PRESET_GO");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=go_preset&value="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_PRESET_SET:
					System.out.println("PARACommandProcess   PTZ_PRESET_SET"); 
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=set_preset&value="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_PRESET_CLEAR:
					System.out.println("PARACommandProcess   PTZ_PRESET_CLEAR");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=clear_preset&value="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_PLAY:
					// Playback cases use the stream base URL and a stream_ctrl command. None of
					// them read ptzValue.
					targetURL = chMgr.getTargetUrl();
					targetURL += "&cmd=stream_ctrl&action=forward";
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_BACKWARD:
					targetURL = chMgr.getTargetUrl();
					targetURL += "&cmd=stream_ctrl&action=backward";
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_STEPBACKWARD:
					targetURL = chMgr.getTargetUrl();
					targetURL += "&cmd=stream_ctrl&action=step-backward";
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_FORWARD:
					targetURL = chMgr.getTargetUrl();
					targetURL += "&cmd=stream_ctrl&action=forward";
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_STEPFORWARD:
					targetURL = chMgr.getTargetUrl();
					targetURL += "&cmd=stream_ctrl&action=step-forward";
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_PAUSE:
					targetURL = chMgr.getTargetUrl();
					targetURL += "&cmd=stream_ctrl&action=pause";
					sendCommand(targetURL);
					break;
					
				case Mouse_Click:
					// Sends the bare stream base URL, matching what mouseClickChangeAudio asks
					// for.
					targetURL = chMgr.getTargetUrl();
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_FASTBACKWARD:
					targetURL = chMgr.getTargetUrl();
					// The fast and slow playback cases take their speed from chMgr.playbackSpeed,
					// not from ptzValue.
					targetURL += "&cmd=stream_ctrl&action=fast-backward&speed="
							+ chMgr.playbackSpeed;
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_FASTFORWARD:
					targetURL = chMgr.getTargetUrl();
					targetURL += "&cmd=stream_ctrl&action=fast-forward&speed="
							+ chMgr.playbackSpeed;
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_STOP:
					targetURL = chMgr.getTargetUrl();
					targetURL += "&cmd=stream_ctrl&action=cancel";
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_SLOWBACKWARD:
					targetURL = chMgr.getTargetUrl();
					targetURL += "&cmd=stream_ctrl&action=slow-backward&speed="
							+ chMgr.playbackSpeed;
					sendCommand(targetURL);
					break;
					
				case PLAYBACK_SLOWFORWARD:
					targetURL = chMgr.getTargetUrl();
					targetURL += "&cmd=stream_ctrl&action=slow-forward&speed="
							+ chMgr.playbackSpeed;
					sendCommand(targetURL);
					break;
					
				case PTZ_LEFTUP:
					targetURL = chMgr.getPTZTargetUrl();
					// The diagonal moves use the pan_tilt action with a combined direction such as
					// left_up, and ptzValue as the step.
					targetURL += "&cmd=ptz_ctrl&action=pan_tilt&value=left_up&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_LEFTDOWN:
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=pan_tilt&value=left_down&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_RIGHTUP:
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=pan_tilt&value=right_up&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_RIGHTDOWN:
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=pan_tilt&value=right_down&step="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case SAVE_LOGFILE:
					// Uses a separate save-log URL from the channel manager and the log sender,
					// which does not parse the reply.
					targetURL = chMgr.getSaveLogUrl();
					sendLogCommand(targetURL);
					break;
					
				case PTZ_AUTOPANSetLeft:
					System.out.println("PARACommandProcess   PTZ_AUTOPANSetLeft");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_pan&value=set_left_pos";
					sendCommand(targetURL);
					break;
					
				case PTZ_AUTOPANSetRight:
					System.out.println("PARACommandProcess   PTZ_AUTOPANSetRight");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_pan&value=set_right_pos";
					sendCommand(targetURL);
					break;
					
				case PTZ_PATTERNStart:
					System.out.println("PARACommandProcess   PTZ_PATTERNStart");
					targetURL = chMgr.getPTZTargetUrl();
					// The pattern edit actions put the verb in value and ptzValue in value2,
					// unlike PTZ_PATTERN, which puts ptzValue in value.
					targetURL += "&cmd=ptz_ctrl&action=pattern&value=set_start&value2="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_PATTERNStop:
					System.out.println("PARACommandProcess   PTZ_PATTERNStop");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=pattern&value=set_stop&value2="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_PATTERNClear:
					System.out.println("PARACommandProcess   PTZ_PATTERNClear");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=pattern&value=clear&value2="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_PATTERNRun:
					System.out.println("PARACommandProcess   PTZ_PATTERNRun");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=pattern&value=run&value2="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_NVR_AUTOPANRUN:
					System.out.println("PARACommandProcess   PTZ_AUTOPANRUN");
					targetURL = chMgr.getPTZTargetUrl();
					// ptzValue fills the value parameter here, unlike PTZ_AUTOPANRUN, which always sends
					// "run".
					targetURL += "&cmd=ptz_ctrl&action=auto_pan&value="
							+ ptzValue;
					sendCommand(targetURL);
					break;
					
				case PTZ_NVR_AUTOTRACKING_POINTSET:
					System.out.println("PARACommandProcess   PTZ_NVR_AUTOTRACKING_POINTSET");
					targetURL = chMgr.getPTZTargetUrl();
					// The point set, clear and run commands carry no number and use the plain
					// sender, so the view gets no callback for them.
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=point_set";
					sendCommand(targetURL);
					break;
					
				case PTZ_NVR_AUTOTRACKING_POINTCLEAR:
					System.out.println("PARACommandProcess   PTZ_NVR_AUTOTRACKING_POINTCLEAR");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=point_clear";
					sendCommand(targetURL);
					break;
					
				case PTZ_NVR_AUTOTRACKING_POINTRUN:
					System.out.println("PARACommandProcess   PTZ_NVR_AUTOTRACKING_POINTRUN");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=point_run";
					sendCommand(targetURL);
					break;
					
				case PTZ_NVR_AUTOTRACKING_SETLIMITUP:
					System.out.println("PARACommandProcess   PTZ_NVR_AUTOTRACKING_SETLIMITUP");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=set_limit_up";
					// The set-limit steps use sendTrackingCommand so the view receives each
					// result. Clearing the limits does not report back.
					sendTrackingCommand(targetURL);
					break;
					
				case PTZ_NVR_AUTOTRACKING_SETLIMITDOWN:
					System.out.println("PARACommandProcess   PTZ_NVR_AUTOTRACKING_SETLIMITDOWN");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=set_limit_down";
					sendTrackingCommand(targetURL);
					break;
					
				case PTZ_NVR_AUTOTRACKING_SETLIMITLEFT:
					System.out.println("PARACommandProcess   PTZ_NVR_AUTOTRACKING_SETLIMITLEFT");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=set_limit_left";
					sendTrackingCommand(targetURL);
					break;
					
				case PTZ_NVR_AUTOTRACKING_SETLIMITRIGHT:
					System.out.println("PARACommandProcess   PTZ_NVR_AUTOTRACKING_SETLIMITRIGHT");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=set_limit_right";
					sendTrackingCommand(targetURL);
					break;
					
				case PTZ_NVR_AUTOTRACKING_SETLIMITCLEAR:
					System.out.println("PARACommandProcess   PTZ_NVR_AUTOTRACKING_SETLIMITCLEAR");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=set_limit_clear";
					sendCommand(targetURL);
					break;
					
				case PTZ_NVR_GOTOHOME:
					targetURL = chMgr.getPTZTargetUrl();
					// The step is fixed at 5 here, whatever ptzValue holds.
					targetURL += "&cmd=ptz_ctrl&action=tilt&value=home&step=5";
					sendCommand(targetURL);
					break;
				case FULL_SCREEN:
					System.out.println("PARACommandProcess   FULL_SCREEN");
					// Makes no network request. This case only toggles the local full-screen view,
					// on the event thread as Swing needs.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							try {
								setFullScreen();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					break;
				case PTZ_NVR_EKB200_SetAutoTracking:
					System.out.println("PARACommandProcess   PTZ_NVR_EKB200_SetAutoTracking");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=set_all";
					sendCommand(targetURL);
					break;
				case PTZ_NVR_EKB200_SelectTrackingObject:
					System.out.println("PARACommandProcess   PTZ_NVR_EKB200_SetAutoTracking");
					targetURL = chMgr.getPTZTargetUrl();
					// The selected object's coordinates come from xValue and yValue, sent as
					// value2 and value3.
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=object_trigger&value2="+xValue+"&value3="+yValue;
					sendCommand(targetURL);
					break;
				case PTZ_NVR_EnableAutoTracking:
					System.out.println("PARACommandProcess   PTZ_NVR_EKB200_SetAutoTracking");
					targetURL = chMgr.getPTZTargetUrl();
					targetURL += "&cmd=ptz_ctrl&action=auto_tracking&value=enable";
					sendCommand(targetURL);
					// isObjectSelect is cleared whatever the device answers. If sendCommand
					// throws, control jumps to the catch and the flag stays as it was.
					isObjectSelect = false;
					break;
				// An unrecognised task code sends nothing.
				default:
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

}
