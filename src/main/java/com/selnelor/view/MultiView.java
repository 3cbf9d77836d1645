/*
 * Holds the connection settings and view state, mostly in public static fields that the rest of
 * the package reads and writes. Because they are static, they keep their values across stop and
 * start and across instances in one JVM. init builds a DeviceInfo from the code base, two
 * ImageRender instances, a FullScreen window and a ChannelManager, then shows one renderer chosen
 * by viewType. start rebuilds the manager if stop dropped it, records the applet size and calls
 * retrieveParams. stop ends audio recording, EKB200 and the channels. Event callbacks reach the
 * page as status text.
 */
package com.selnelor.view;

import com.selnelor.net.CommandProcess;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.net.URL;

/**
 * The applet: it holds the recorder's settings, the channel manager and the two renderers, and
 * tells the hosting page what happens through its callbacks.
 */
public class MultiView extends Applet {

	private static final String TAG = "appletMultiView";

	public DeviceInfo deviceInfo = null;
	public ChannelManager channelManager = null;
	public ImageRender imagerender = null;
	public ImageRender motionrender = null;

	public static int liveLayout = 4;
	public static int livePage = 0;
	public static int liveAppletWidth = 0;
	public static int liveAppletHeight = 0;
	public static int riftLength = 1;
	public static int viewType = 0;
	public static int channelAmount = 16;
	public static int m_LiveMode = 0;
	public static int liveState = 0;
	public static int multipleArchiveChannel = 0;
	public static int fullScreenWidth = 0;
	public static int fullScreenHeight = 0;

	/**
	 * These are held in a long so that the 32-bit pattern 0xFFFFFFFF stays positive instead of
	 * becoming -1 as an int.
	 */
	public static long liveUserRight = 0xFFFFFFFFL;
	public static long playbackUserRight = 0xFFFFFFFFL;
	public static long nvrInstallValue = 0xFFFFFFFFL;

	public static int[] playbackChannelStatus = new int[32];
	public static int[] audioEncoderCodecNumber = new int[32];
	public static int[] ekb200Action = new int[12];
	public static int[] ekb200Value = new int[12];

	public static String username = null;
	public static String password = null;
	public static String tempSession = null;
	public static String saveLogString = null;
	public static String saveLogFileName = null;
	public static String multipleArchivePath = null;
	public static String realLibraryName = "multiview";

	public static boolean isSaveLogSuccess = false;
	public static boolean isPBCancel = false;
	public static BufferedInputStream tempInputStream = null;
	public static FullScreen fullscreen = null;

	/**
	 * Set by start and cleared by stop; getViewMode reports it.
	 */
	private boolean isStarted = false;

	static {
		// button n of the gamepad goes to preset n
		for (int i = 0; i < 12; i++) {
			ekb200Action[i] = CommandProcess.PTZ_PRESET_GO;
			ekb200Value[i] = i + 1;
		}
	}

	public void init() {
		System.out.println(TAG + " init");
		deviceInfo = new DeviceInfo(this);
		URL codeBase = getCodeBase();
		deviceInfo.serverIP = codeBase.getHost();
		if (codeBase.getPort() != -1) {
			deviceInfo.serverPort = String.valueOf(codeBase.getPort());
		}
		// These are copied once, after DeviceInfo is built. Later changes to deviceInfo.serverUser
		// or serverPass do not reach these statics.
		username = deviceInfo.serverUser;
		password = deviceInfo.serverPass;
		if (getParameter("viewType") != null) {
			// A value that is not a number throws NumberFormatException out of init. Only 1 picks
			// motionrender; every other value picks imagerender.
			viewType = Integer.parseInt(getParameter("viewType"));
		}

		imagerender = new ImageRender();
		imagerender.setMultiView(this);
		motionrender = new ImageRender();
		motionrender.setMultiView(this);
		fullscreen = new FullScreen();

		channelManager = new ChannelManager(this);

		setLayout(new BorderLayout());
		add(viewType == 1 ? motionrender : imagerender, BorderLayout.CENTER);
		validate();
	}

	public void start() {
		System.out.println(TAG + " start");
		// stop sets channelManager to null, so a start after a stop builds a new manager. The
		// first start after init reuses the one init made.
		if (channelManager == null) {
			channelManager = new ChannelManager(this);
		}
		isStarted = true;
		setRiftLength(liveLayout, getWidth(), getHeight());
		imagerender.setAppletLayout();
		deviceInfo.retrieveParams();
	}

	public void stop() {
		System.out.println(TAG + " stop");
		isStarted = false;
		if (channelManager != null) {
			// Audio recording and EKB200 are shut down before the channels. Setting the field to
			// null afterwards is what makes the next start build a fresh manager.
			channelManager.stopRecordAudio();
			channelManager.disconnectEKB200();
			channelManager.stopChannels();
			channelManager = null;
		}
	}

	public void setRiftLength(int layout, int width, int height) {
		liveAppletWidth = width;
		liveAppletHeight = height;
		// riftLength is 0 only for layout 1; every other layout, including the default liveLayout
		// 4, gives 1. Width and height are stored exactly as passed.
		riftLength = (layout == 1) ? 0 : 1;
	}

	public void cancelFullScreen() {
		// Takes imagerender out of the full-screen frame's content pane and puts it back at
		// CENTER. validate then lays it out, and the applet's size is recorded again for the
		// current layout.
		fullscreen.getContentPane().remove(imagerender);
		fullscreen.setVisible(false);
		add(imagerender, BorderLayout.CENTER);
		validate();
		setRiftLength(liveLayout, getWidth(), getHeight());
	}

	public void setDefaultCursor() {
		imagerender.setCursor(Cursor.getDefaultCursor());
	}

	public int getViewMode() {
		// Returns 1 only between start and stop, and 0 otherwise, including before the first
		// start.
		return isStarted ? 1 : 0;
	}

	public void callbackEventMessage(int message) {
		tellPage("callbackEventMessage " + message);
	}

	public void callbackEventLog(int channel, int flags) {
		tellPage("callbackEventLog " + channel + " " + flags);
	}

	public void callbackAutoTrackingMessage(int result) {
		tellPage("callbackAutoTrackingMessage " + result);
	}

	public void UpdateArchiveProgress(int progress) {
		tellPage("UpdateArchiveProgress " + progress);
	}

	public void UpdateArchivePath(String path) {
		tellPage("UpdateArchivePath " + path);
	}

	/**
	 * Each callback turns into one line made of its name and arguments; for example,
	 * callbackEventLog(0, 1) gives "callbackEventLog 0 1". Under AppletHost that exact text lands
	 * in statusLines, where the tests match it whole.
	 */
	private void tellPage(String message) {
		System.out.println(TAG + " " + message);
		showStatus(message);
	}
}
