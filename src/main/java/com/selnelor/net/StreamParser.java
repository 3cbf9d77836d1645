package com.selnelor.net;

import com.selnelor.view.ChannelManager;
import com.selnelor.view.DeviceInfo;
import com.selnelor.view.MultiView;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * StreamParser.java
 * ClassDesc: base class for parsing stream data.
 **/
public class StreamParser extends Thread {
	protected final String TAG = "StreamParser";
	public static final int MSG_BUFFER_SIZE = 256;

	// define constant variables .
	public static final int STREAMID_BUFFER_SIZE = 32;
	public static final int TIMEOUT = 30000;
	public static final int MAX_RECV = 1480;

	public static final int MPEG_TYPE_A = 0x10;
	public static final int H264_TYPE_A = 0x20;
	public static final int H264_TYPE_B = 0x30;
	public static final int MJPEG_TYPE_A = 0x40;

	/**
	 * Passed as the first argument to bufferInOut and audioBufferInOut.
	 */
	public static final int MAX_BUFFER = 1;

	public static final int STREAM_START = 0x00;
	public static final int STREAM_STOP = 0x01;
	public static final int STREAM_CHANGE_CODEC = 0x02;
	public static final int STREAM_EXCEPTION = 0x03;
	public static final int STREAM_CHANGE_CHANNEL = 0x04;
	public static final int STREAM_CHANGE_RESOLUTION = 0x05;
	public static final int STREAM_NEW_SESSION_ID = 0x06;
	public static final int STREAM_ONE_FRAME = 0x07;
	public static final int STREAM_ERROR = 0x08;
	public static final int STREAM_PING = 0x09;

	public static final int FRAME_HEADER_SIZE = 32;
	public static final int PACKET_HEADER_SIZE = 10;

	/**
	 * Per-packet ceiling on video length checked in readHeader. The meta and audio sizes are also
	 * used to allocate the receive buffers.
	 */
	public static final int VIDEO_BUF_SIZE = 524288;
	public static final int META_BUF_SIZE = 3000;
	public static final int AUDIO_BUF_SIZE = 20000;

	// define sync flag.
	protected boolean mRun = false;
	/**
	 * Starts paused; startStream clears it.
	 */
	protected boolean mStreamPause = true;

	// channel manager
	protected ChannelManager chMgr = null;

	// network variables.
	protected String mIP;
	protected String mPort;
	protected String mRTSPPort;
	protected String mName;
	protected String mPasswd;

	// The codec of current stream
	protected int m_nCodec = 0;
	protected int m_nWidth = 0;
	protected int m_nHeight = 0;
	// define MultiView .
	protected MultiView mMultiView = null;
	protected boolean firstRun = true;

	protected boolean m_ChangeCh = false;
	protected int m_chNum = 0;

	/**
	 * Constructor
	 * 
	 * @param _MultiView
	 *            the instance of MultiView
	 */
	public StreamParser(MultiView _MultiView) {

		// Must be assigned before setParams, which reads mMultiView.deviceInfo.
		mMultiView = _MultiView;
		chMgr = mMultiView.channelManager;
		setParams(_MultiView.deviceInfo);
	}

	/**
	 * Start Stream , start self thread.
	 */
	public void startStream() {
		mRun = true;
		mStreamPause = false;
		System.out.println("startStream 11");
		start();
		System.out.println("startStream 22");
	}

	/**
	 * Stop Stream , close self thread.
	 */
	public synchronized void stopStream() {
		// interrupt wakes a sleeping parser thread, and the loop exits on its next check of mRun.
		mRun = false;
		interrupt();
	}

	/**
	 * Pause parse stream , suspend in the thread .
	 */
	public void pauseStream() {
		mStreamPause = true;
	}

	/**
	 * Resume parse stream , resume in the thread .
	 */
	public void resumeStream() {
		mStreamPause = false;
	}

	/**
	 * Set Params for using .
	 * 
	 * @param ip
	 *            Device IP.
	 * @param port
	 *            Device Port.
	 * @param name
	 *            Device User Name.
	 * @param passwd
	 *            Device passwd.
	 */
	public void setParams(String ip, String port, String name, String passwd) {
		mIP = ip;
		mPort = port;
		mName = name;
		mPasswd = passwd;
		// The RTSP port always comes from mMultiView.deviceInfo, never from the arguments.
		mRTSPPort = mMultiView.deviceInfo.serverRTSPPort;
	}

	public void setParams(DeviceInfo deviceInfo) {
		setParams(deviceInfo.serverIP, deviceInfo.serverPort,
				deviceInfo.serverUser, deviceInfo.serverPass);
	}

	/**
	 * Get current alive status of StreamParser .
	 * 
	 * @return Alive status.
	 */
	public boolean IsActive() {
		return mRun;
	}

	/**
	 * Close the given stream socket.
	 */
	public void closeStreamSocket(BufferedInputStream inStream2) {
		if(inStream2 != null){
			try {
				inStream2.close();
				// Nulls only the local parameter; the caller's reference is unchanged.
				inStream2 = null;
				System.out.println("StreamParser inStream2  close");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
