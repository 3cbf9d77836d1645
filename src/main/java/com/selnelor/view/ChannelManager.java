/*
 * Drives the video and audio channels of a MultiView. It owns 32 PlayScreen slots, a stream parser
 * and a command processor, and creates the last two only when the device reports itself as a DVR.
 * Lifecycle methods start, pause, resume and stop these pieces in a fixed order: the parser is
 * resumed before the screens, and on a full stop the audio decoder goes first and the parser last.
 * It also builds the HTTP CGI URLs used for streaming, PTZ and log export from the host, a session
 * id fetched over HTTP, a channel bitmask for the visible page, an audio mask and the video type.
 * A session id is accepted only when it is exactly 32 characters long.
 */
package com.selnelor.view;

import com.selnelor.decoder.AudioDecoder;
import com.selnelor.ekb.Ekb200;
import com.selnelor.encoder.AudioEncoder;
import com.selnelor.encoder.Base64;
import com.selnelor.net.AudioData;
import com.selnelor.net.CommandProcess;
import com.selnelor.net.NetUtils;
import com.selnelor.net.PARACommandProcess;
import com.selnelor.net.PARAStreamParser;
import com.selnelor.net.StreamParser;

import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.ArrayList;

public class ChannelManager {

	private static final String TAG = "appletChannelManager";

	/**
	 * Number of attempts getArchiveSessionID makes before it gives up and returns null.
	 */
	private static final int MAX_PING = 5;

	/**
	 * Index into playScreen; getAudioMask reads the channel of this slot.
	 */
	public  int activeScreen    = 0;
	public  PlayScreen[] playScreen = null;

	private MultiView mMultiView = null;

	public  String sessionID    = null;
	public  String archiveSessionID = null;
	/**
	 * Last session ids handed out in playback and live mode; getNewSessionID asks again while the
	 * device repeats the id for the current mode.
	 */
	private String pOldSessionID = null;
	private String lOldSessionID = null;
	public 	boolean isPlayback   = false;
	public  int mVideoType        = 1;
	public  boolean isAudio       = false;
	private AudioDecoder audioDecoder   = null;
	private AudioEncoder audioEncoder   = null;

	public  CommandProcess commandProcess = null;
	public  StreamParser parser         = null;

	public long playbackStartTime = 0;
	private long audioMask = 0;

	private boolean isPause = false;

	public int playbackSpeed = -1;
	/**
	 * One-shot view switch request: getTargetUrl adds it to the next stream URL, then resets only
	 * the view to -1.
	 */
	public static int changeChannelView = -1;
	public static int changeChannelChannel = -1;

	public String pbAction = null;

	private Ekb200 ekb200 = null;

/**
 * For viewType 0 or 1 this builds 32 PlayScreen slots, each given its index and this manager; any
 * other viewType leaves playScreen null, so the methods that null-check it do nothing.
 */
public ChannelManager(MultiView _mMultiView){
	mMultiView = _mMultiView;
	if(MultiView.viewType == 0){
		if(playScreen == null){
			playScreen = new PlayScreen[32];

			for(int i=0;i<32;i++){
				playScreen[i] = new PlayScreen(i,this);
			}
		}
	}else if(MultiView.viewType == 1){
		if(playScreen == null){
			playScreen = new PlayScreen[32];

			for(int i=0;i<32;i++){
				playScreen[i] = new PlayScreen(i,this);
			}
		}
	}
}
	/**
	 * Only DVR devices pass the change on, as a channel refresh through the command processor.
	 */
	public void viewModeChange(){
		System.out.println(TAG+" ViewModeCahnge");
		if(mMultiView.deviceInfo.isDVR()){
			channelUpdate();
		}
	}

	public void viewModeChangeSingle(int channelNumber){
                System.out.println(TAG+" viewModeChangeSingle");
		System.out.println(TAG+" mMultiView.deviceInfo.isDVR() = "+mMultiView.deviceInfo.isDVR());
		if(mMultiView.deviceInfo.isDVR()){
                        channelUpdate();
                }

	}

	/**
	 * Sends nothing over the network; setting isPlayback switches later URLs to the Playback CGI
	 * and switches getChannelMask to the playback user rights.
	 */
	public void startPlayback(long _startTime){
		System.out.println(TAG+" "+" startPlayback");
		playbackStartTime =  _startTime;
		isPlayback = true;
		System.out.println(TAG+" "+" done");
	}

	/**
	 * Silently ignored until startChannels has created a command processor, which happens only on
	 * a DVR.
	 */
	public void playback(int _action){
		if(commandProcess != null){
			commandProcess.playback(_action);
		}
	}

	public void ptzControl(int _action,int _speed) {
		// Action code 1000 is swallowed here; every other action goes to the command processor
		// with its speed.
		if((_action == 1000)){

		}
		else{
			if(commandProcess != null){
				commandProcess.ptzControl(_action,_speed);
			}
		}
	}

	public void ptzControl(int _action,int xValue, int yValue) {
                // Same filter as the speed variant: action 1000 is dropped and every other action
                // is forwarded with its x and y values.
                if((_action == 1000)){

                }
                else{
                        if(commandProcess != null){
                                commandProcess.ptzControl(_action,xValue, yValue);
                        }
                }
        }

	public void saveLogFile(int _action){
		if(commandProcess != null){
			commandProcess.saveLogFile(_action);
		}
	}

	/**
	 * Order: create and start the parser once, create the command processor once, resume the
	 * parser, then resume the screens on the current page; on a non-DVR both stay null and only
	 * the screens resume.
	 */
	public void startChannels(){
		System.out.println(TAG+" startChannels");
		if(parser == null){
			if(mMultiView.deviceInfo.isDVR()){
				System.out.println(TAG+"new parser");
				parser = new PARAStreamParser(mMultiView);
				parser.startStream();
			}
		}

		if(mMultiView.deviceInfo.isDVR()){
			if(commandProcess == null){
	                commandProcess = new PARACommandProcess(mMultiView);
			}
		}
		if(parser != null){
			parser.resumeStream();
		}
		
		if(playScreen != null){
			System.out.println("resumeChannels MultiView.liveLayout = "+MultiView.liveLayout);
			System.out.println("resumeChannels MultiView.livePage = "+MultiView.livePage);
			for(int i=0;i<MultiView.liveLayout;i++){
				// Slot index is livePage*liveLayout+i, so with layout 4 on page 2 the slots are 8
				// to 11; indices of 32 or more are skipped, so the %32 never wraps.
				if((MultiView.livePage*MultiView.liveLayout+i)<32){
					if(playScreen[(MultiView.livePage*MultiView.liveLayout+i)%32]!=null){
						playScreen[(MultiView.livePage*MultiView.liveLayout+i)%32].resumeChannel();
					}
				}
			}
		}
		
	}

	/**
	 * Pauses all 32 slots whatever the page, but leaves the parser running; pauseParsers stops the
	 * parser separately.
	 */
	public void pauseChannels(){
		if(playScreen != null){
			for(int i=0;i<32;i++){
				if(playScreen[i]!=null){
					playScreen[i].pauseChannel();
				}
			}
		}
	}

	public void pauseParsers(){
		if(parser != null){
			parser.pauseStream();
		}
	}

	/**
	 * Pauses slots 0 to liveLayout-1 with no page offset, then pauses the parser.
	 */
	public void mainSubPauseChannels(){
		if(playScreen != null){
			for(int i=0;i<MultiView.liveLayout;i++){
				if(playScreen[i]!=null){
					playScreen[i].mainSubPauseChannel();
				}
			}
		}


		if(parser!=null){
			parser.pauseStream();
		}
	}

	/**
	 * Resumes the parser before the screens, and only for the slots on the current page, using the
	 * same window as startChannels.
	 */
	public void resumeChannels(){
		
		if(parser != null){
			parser.resumeStream();
		}
		
		if(playScreen != null){
			System.out.println("resumeChannels MultiView.liveLayout = "+MultiView.liveLayout);
			System.out.println("resumeChannels MultiView.livePage = "+MultiView.livePage);
			for(int i=0;i<MultiView.liveLayout;i++){
				if((MultiView.livePage*MultiView.liveLayout+i)<32){
					if(playScreen[(MultiView.livePage*MultiView.liveLayout+i)%32]!=null){
						playScreen[(MultiView.livePage*MultiView.liveLayout+i)%32].resumeChannel();
					}
				}
			}
		}
		
	}

	public void mainSubResumeChannels(){
		if(parser != null){
			parser.resumeStream();
		}
		
		
		System.out.println(TAG+" "+" isAudio = "+isAudio);
		// When audio was on, the flag is sent to the command processor again, which must therefore
		// exist at this point.
		if(isAudio){		
			commandProcess.setAudio(isAudio);
		}
		if(playScreen != null){
			for(int i=0;i<MultiView.liveLayout;i++){
				if(playScreen[i]!=null){
					playScreen[i].mainSubResumeChannel();
				}
			}
		}


	}

	/**
	 * Stops the audio decoder, every screen and then the parser, and drops all of them, including
	 * the playScreen array, so later start or resume calls reach no screens.
	 */
	public void stopChannels(){
		
		
		if(audioDecoder != null){
				audioDecoder.stopDecoder();				
		}
		
		if(playScreen != null){
			for(int i=0;i<32;i++){
				if(playScreen[i]!=null){
					playScreen[i].stopChannel();
				}
				System.out.println(TAG+" "+" playScreen[i].mVideoDecoder =   " + playScreen[i].mVideoDecoder);
				// Waits 30 ms only when a screen still has a decoder after stopChannel, which adds
				// at most 32 × 30 = 960 ms; an interrupt is printed and the loop moves on.
				try {
					if(playScreen[i].mVideoDecoder != null) {
						Thread.sleep(30);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.out.println(TAG+" "+" playScreen.stopchannel  i =   " + i);
			}
		}
		System.out.println(TAG+" "+" playScreen.stopchannel done  ");


		if(parser != null){
			parser.stopStream();
		}

		
		audioDecoder   = null;
		commandProcess = null;
		parser         = null;
		playScreen     = null;
		
		// Requests garbage collection after the references are dropped; the JVM treats this only
		// as a hint.
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Stops and drops only the parser; the next startChannels call on a DVR builds a new one.
	 */
	public void stopParser(){
		if(parser != null){
                        parser.stopStream();
                }

                parser         = null;

                System.gc();
                Runtime.getRuntime().gc();
	}

	/**
	 * Unlike stopChannels, this keeps the parser, the command processor and the playScreen array,
	 * so mainSubResumeChannels can restart the same slots.
	 */
	public void mainSubStopChannels(){


		if(audioDecoder != null){
			audioDecoder.stopDecoder();
		}
		audioDecoder   = null;

		if(playScreen != null){
			for(int i=0;i<32;i++){
				if(playScreen[i]!=null){
					playScreen[i].mainSubStopChannel();
				}
				try {
					if(playScreen[i].mVideoDecoder != null){
						Thread.sleep(30);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		System.gc();
		Runtime.getRuntime().gc();
	}

	public MultiView getMultiView() {
		return mMultiView;
	}

	/**
	 * The stored flag is what getAudioMask reads later; commandProcess must not be null when this
	 * is called.
	 */
	public void audioOnOff(boolean _switch){
		System.out.println(TAG+" "+" audioOnOff  _switch = "+_switch);
		isAudio = _switch;
		commandProcess.setAudio(_switch);
	}

	/**
	 * Keeps at most one decoder: the call does nothing while one exists, and stopAudio clears it
	 * so the next call makes a new one.
	 */
	public void startAudio(){
		System.out.println(TAG+" "+" startAudio");
		if(audioDecoder == null){
			System.out.println(TAG+" "+" startAudio22222");
			audioDecoder = new AudioDecoder(mMultiView);
			audioDecoder.startDecoder();
		}
	}

	public void stopAudio(){
		System.out.println(TAG+" "+" stopAudio");
		if(audioDecoder != null){
			System.out.println(TAG+" "+" stopAudio22222");
			audioDecoder.stopDecoder();
			audioDecoder = null;
		}
	}

	/**
	 * Reuses an existing encoder; when no audio socket is obtained, recordAudio is not called and
	 * the method still returns true, so false comes only from recordAudio reporting failure.
	 */
	public boolean startRecordAudio(){
		System.out.println(TAG+" "+" startRecordAudio");
		boolean isRecordAudio = true;

		if(audioEncoder == null){
			audioEncoder = new AudioEncoder(mMultiView);
		}
		if(audioEncoder != null){
			boolean isgetAudioStreamSocket = audioEncoder.getAudioStreamSocket();
			if(isgetAudioStreamSocket){
				isRecordAudio = audioEncoder.recordAudio();
			}else {
				System.out.println(TAG+" "+" isgetAudioStreamSocketisgetAudioStreamSocketisgetAudioStreamSocketisgetAudioStreamSocket");
			}
			System.out.println(TAG+" "+" isRecordAudio ======= "+isRecordAudio);
			if(!isRecordAudio){
				return false;
			}
		}
		else{
			System.out.println(TAG+" "+" audioEncoder ======= "+null);
			return false;
		}

		return true;
	}

	/**
	 * Drops the encoder so the next startRecordAudio creates a fresh one.
	 */
	public void stopRecordAudio(){
		if(audioEncoder != null){
			audioEncoder.stopRecordAudio();
			audioEncoder = null;
		}
	}
	
	/**
	 * Creates the Ekb200 on first use and reuses it afterwards, returning whatever its connect
	 * call returns.
	 */
	public String connectEKB200(){
		System.out.println(TAG+" "+" startekb200");
		if(ekb200==null){
			ekb200 = new Ekb200(mMultiView);
		}
		System.out.println(TAG+" "+" ekb200.connectEKB200");
		return ekb200.connectEKB200();
	}
	
	public void disconnectEKB200(){
		if(ekb200!=null){
			ekb200.disconnectEKB200();
		}
		ekb200 = null;
	}

	int inBufIndex = 0;		//插入buffer位置
	int outBufIndex = 0;	//取得buffer位置
	boolean waitFull = true;
	/**
	 * FIFO of AudioData copies shared through audioBufferInOut.
	 */
	protected ArrayList<AudioData> myList = new ArrayList<AudioData>();

	/**
	 * Action 1 appends a copy; any other action copies the oldest entry into _aData, removes it,
	 * and returns false if the queue is empty. After a take, if more than 10 entries remain the
	 * whole queue is cleared: with 12 queued, one is taken and the remaining 11 are dropped. The
	 * lock is this manager, which getNewSessionID also uses.
	 */
	public synchronized boolean audioBufferInOut( int action, AudioData _aData){

		if(action == 1) {
			System.out.println("111 myList.size() = "+myList.size());

			AudioData myListTempBuf = new AudioData();
			// Stores a copy rather than the caller's object, so the caller can refill its buffer
			// after the call.
			AudioData.dataCopy(_aData, myListTempBuf);
			myList.add(myListTempBuf);

		} else {
			System.out.println("222 myList.size() = "+myList.size());
			if(myList.size() <= 0) {
				return false;
			}

			AudioData.dataCopy(myList.get(0), _aData);

			myList.remove(0);
			if(myList.size() > 10){
				myList.removeAll(myList);
			}
		}

		return true;
	}

	/**
	 * Hashes strSrc's bytes in the platform charset with the named algorithm, using MD5 when the
	 * name is null or empty. It returns lowercase hex, 32 characters for MD5 and 40 for SHA-1, or
	 * null for an unknown algorithm.
	 */
	public static String Encrypt(String strSrc, String encName) {
		MessageDigest md = null;
		String strDes = null;

		byte[] bt = strSrc.getBytes();
		try {
			if (encName == null || encName.equals("")) {
				encName = "MD5";
			}
			md = MessageDigest.getInstance(encName);
			md.update(bt);
			strDes = bytes2Hex(md.digest()); // to HexString
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Invalid algorithm./n" + e.getMessage());
			return null;
		}
		return strDes;
	}

	private static String bytes2Hex(byte[] bts) {
		String des = "";
		String tmp = null;
		for (int i = 0; i < bts.length; i++) {
			// Masking with 0xFF reads the byte as unsigned: -1 becomes 255 and then ff, while 10
			// gives a, which is padded to 0a below.
			tmp = (Integer.toHexString(bts[i] & 0xFF));
			if (tmp.length() == 1) {
				des += "0";
			}
			des += tmp;
		}
		return des;
	}

	/**
	 * Requests register_stream from the Playback or Live CGI depending on the mode. A null reply
	 * or one that is not 32 characters returns false, and a failed request on the first try gives
	 * a null reply. A valid reply equal to the last id for that mode is asked for again after 500
	 * ms, with no limit. On success the id is saved as sessionID and as the old id for that mode.
	 */
	public synchronized boolean getNewSessionID() {
		String newSessionID = null;
		String oldSessionID = null;
		String target = null;
		boolean isRetry = false;

		oldSessionID = isPlayback ? pOldSessionID : lOldSessionID;

		// getHostUrl returns null only when building the string throws.
		if((target = getHostUrl())==null){
			return false;
		}
		target = target +(isPlayback?"/cgi-bin/Playback.cgi?cmd=register_stream":"/cgi-bin/Live.cgi?cmd=register_stream");
		do{
			try {
				if(isRetry)
					Thread.sleep(500);
				newSessionID = NetUtils.executeHttpGet(target);
				System.out.println("newSessionID = "+newSessionID);
				newSessionID = newSessionID.trim();
			} catch(Exception e){
				e.printStackTrace();
			}
			isRetry = true;
			System.out.println("newSessionID = ");
			if (newSessionID == null){
				System.out.println(TAG+" Faile to get new session id with return string as;[" + newSessionID + "]");
				return false;
			}

			if (newSessionID.length() != 32) {
				System.out.println(TAG+" Faile to get new session id with return string as;[" + newSessionID + "]");
				return false;
			}

		}while(newSessionID.length() != 32|| newSessionID.equals(oldSessionID));

		if (isPlayback) {
			pOldSessionID = newSessionID;
		} else {
			lOldSessionID = newSessionID;
		}

		sessionID = newSessionID;

		return true;
	}

	/**
	 * Fetches an id on first use; if that fetch fails the result is still null, and string
	 * concatenation in the URL builders then writes the text null.
	 */
	public String getSessionID() {
		if (sessionID == null) {
			getNewSessionID();
		}

		return sessionID;
	}

	/**
	 * Makes a single GET to Channelswitch.cgi with both channel numbers and returns the raw reply,
	 * or null if the request throws.
	 */
	public String getChannelSwitch(int channel1,int channel2) {
		System.out.println("getChannelSwitch = ");
		String target = null;
		String result = null;
		boolean isRetry = false;
		

		target = getHostUrl();

		target =  target +"/cgi-bin/Channelswitch.cgi?channel="+channel1+"&switchto="+channel2;
		System.out.println("archive target = "+target);

		
			try {
				if(isRetry)
					Thread.sleep(500);
				result = NetUtils.executeHttpGet(target);
			} catch(Exception e){
				e.printStackTrace();
			}
			isRetry = true;
			System.out.println("result = "+result);
		
		return result;
	}
	
	/**
	 * Runs inside doPrivileged and ignores its return value; the result is read back from the
	 * archiveSessionID field. An UnsatisfiedLinkError is only logged, and the field keeps its
	 * previous value.
	 */
	public String getArchiveSessionID() {

		
		try{
			
			AccessController.doPrivileged(new PrivilegedAction() {
			
			@Override
			public Object run() {
		
		System.out.println("getArchiveSessionID = ");
		String target = null;
		boolean isRetry = false;
		int ping = 0;
			
		target = getHostUrl();
		String base64auth = mMultiView.deviceInfo.serverUser+":"+mMultiView.deviceInfo.serverPass;
		// The text user:pass is SHA-1 hashed to 40 hex characters, and the ASCII bytes of that hex
		// string are then Base64 encoded into the auth parameter.
		String sha1auth   = Encrypt(base64auth,"SHA-1");
		// Hex text is ASCII, so the byte count equals the character count and the copy fills the
		// array exactly.
		byte[] AuthInfo= new byte[sha1auth.length()];
	    System.arraycopy((sha1auth.getBytes()), 0, AuthInfo, 0, sha1auth.getBytes().length);
		sha1auth = Base64.encodeBytes(AuthInfo);
		target =  target + "/cgi-bin/Archive.cgi?cmd=register_stream&auth="+sha1auth;
		// the credential hash is left out of the log
		System.out.println("archive target = "+getHostUrl()+"/cgi-bin/Archive.cgi?cmd=register_stream"); 

		while(true)	{	
			try {
				if(isRetry)
					Thread.sleep(500);
				archiveSessionID = NetUtils.executeHttpGet(target);
				// Trimming before the length check lets a 32-character id followed by a newline
				// pass.
				archiveSessionID = archiveSessionID.trim();
			} catch(Exception e){
				e.printStackTrace();
			}
			isRetry = true;
			System.out.println("archiveSessionID = "+archiveSessionID);
			// Failed replies 1 to 4 retry after 500 ms; on the 5th failure the method returns
			// null.
			if(archiveSessionID == null || archiveSessionID.length() != 32){
				archiveSessionID = null;
				if(++ping < MAX_PING){
					continue;
				}
			}
			return archiveSessionID;
		}
		}
		});
		}catch(java.lang.UnsatisfiedLinkError ex){
			System.out.println("load GG");
		}
		return archiveSessionID;
	}

	public int getVideoType() {
		return mVideoType;
	}

	/**
	 * Non-zero only in view mode 1 with m_LiveMode 0. For each slot on the current page, it adds
	 * 2^curChannel when both the user-right bit (playback or live) and the nvrInstallValue bit for
	 * that channel are 1. For example, with layout 4 on page 1, if slot 5 shows channel 3 and both
	 * bits are set, 8 is added. Bits are summed, not OR-ed, so the result is a plain bitmask only
	 * while the page shows each channel once.
	 */
	public long getChannelMask() {
		long mask = 0;
		
		if (mMultiView.getViewMode() == 1) {
			
			System.out.println("getChannelMask MultiView.liveLayout = "+MultiView.liveLayout);
			System.out.println("getChannelMask MultiView.livePage = "+MultiView.livePage);
			System.out.println("getChannelMask MultiView.m_LiveMode = "+MultiView.m_LiveMode);
			
			if(MultiView.m_LiveMode == 0) {
				for (int i = 0; i < MultiView.liveLayout; i++) {
					if (isPlayback) {
						System.out.println("MultiView.playbackUserRight = "+MultiView.playbackUserRight);
						if ((MultiView.livePage*MultiView.liveLayout+i)< 32 ) {
							System.out.println((long)Math.pow(2, playScreen[(MultiView.livePage*MultiView.liveLayout+i)].curChannel));
							if( ((MultiView.playbackUserRight >> playScreen[(MultiView.livePage*MultiView.liveLayout+i)].curChannel)&1)==1 && 
								((MultiView.nvrInstallValue >> playScreen[(MultiView.livePage*MultiView.liveLayout+i)].curChannel)&1)==1 ) {
								mask = mask + (long)Math.pow(2, playScreen[(MultiView.livePage*MultiView.liveLayout+i)].curChannel);
							}
						}
	
					}else{
					    if((MultiView.livePage*MultiView.liveLayout+i)< 32){
					    	if( ((MultiView.liveUserRight >> playScreen[(MultiView.livePage*MultiView.liveLayout+i)].curChannel)&1)==1 &&
					    		((MultiView.nvrInstallValue >> playScreen[(MultiView.livePage*MultiView.liveLayout+i)].curChannel)&1)==1){
					    		System.out.println((long)Math.pow(2,playScreen[(MultiView.livePage*MultiView.liveLayout+i)].curChannel));
					    		mask = mask + (long)Math.pow(2, playScreen[(MultiView.livePage*MultiView.liveLayout+i)].curChannel);
					    	}	
					    }
						    	
					}
				}
			}
		}
		System.out.println("TOTAL mask = "+mask);
		return mask;
	}

	/**
	 * Scans the slots in order and returns the first screen showing _channel, or null if none
	 * does.
	 */
	public PlayScreen getTargetScreen(int _channel){
		for (int i = 0; i < 32; i ++) { 
			if (playScreen[i].curChannel == _channel) {
				return playScreen[i];
			}
		}
		return null;
	}

	/**
	 * Needs both an existing command processor and a DVR; otherwise only the log line is printed.
	 */
	public void channelUpdate(){
		System.out.println(TAG+" Doing channelUpdate");
		if(commandProcess!=null){
			if(mMultiView.deviceInfo.isDVR()){
				commandProcess.channelUpdate();
			}
		}
	}

	public String getHostUrl() {
		String hostUrl = null;
		try{	
			hostUrl = "http://" + mMultiView.deviceInfo.serverIP + ":" + mMultiView.deviceInfo.serverPort;
			return hostUrl;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Appends stream_ctrl, stream_id, camera, audio, video_type, an optional view and state to the
	 * Playback or Live CGI. getSessionID may make a blocking HTTP request, and getAudioMask
	 * updates the audioMask field.
	 */
	public String getTargetUrl() {
		String target = null;

		target = getHostUrl();
		target =   target +(isPlayback?"/cgi-bin/Playback.cgi":"/cgi-bin/Live.cgi");	
		target =   target +"?cmd=stream_ctrl&stream_id="+getSessionID();
		target =   target +"&camera="				     +getChannelMask();
		target =   target +"&audio="                     +getAudioMask();
		target =   target +"&video_type="                +getVideoType();
		String channelSwitch = "&view=";

		// The view switch is sent once as view_channel; only changeChannelView is reset, and
		// changeChannelChannel keeps its value.
		if(changeChannelView > -1){
			channelSwitch = channelSwitch + changeChannelView+"_"+changeChannelChannel;
			target = target+channelSwitch;
			changeChannelView = -1;
		}		
		
		target = target + "&state="+MultiView.liveState;
		return target;
	}

	/**
	 * Same base and session as getTargetUrl with the camera mask, but without cmd, audio, video
	 * type or state.
	 */
	public String getPTZTargetUrl() {
		String target = null;

		target = getHostUrl();
		target =   target +(isPlayback?"/cgi-bin/Playback.cgi":"/cgi-bin/Live.cgi");	
		target =   target +"?stream_id="+getSessionID();
		target =   target +"&camera="+getChannelMask();

		return target;
	}

	public String getSaveLogUrl() {
		String target = null;

		target = getHostUrl();
		target =   target + "/cgi-bin/Log.cgi?cmd=export_log";

		return target;
	}

	public long getAudioMask() {
		// When audio is on this is the bit for the active slot's channel, for example 32 for
		// channel 5; when audio is off it is 0, and the value is also cached in audioMask.
		audioMask = (isAudio?(long)(Math.pow(2, playScreen[activeScreen].curChannel)):0);
		return audioMask;

	}

}
