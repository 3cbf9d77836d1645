/*
 * Covers live viewing with default parameters. It checks each view's title and time, the stream
 * start for camera 15, the event messages 32 and 33, and reconnection after the streams end. It
 * then checks refused credentials followed by a recovery through stop and start, the date and time
 * formats, starting a decoder that is not running, the IPCAM protocol leaving no parser, and two
 * edge cases in NetUtils. The views are shared across the class, so tests that change them put
 * them back.
 */
package com.selnelor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnelor.decoder.VideoDecoder;
import com.selnelor.net.NetUtils;
import com.selnelor.net.StreamFrameData;

import dvr.DvrStandIn;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class LiveViewTest extends HostTestBase {

	@BeforeClass
	public static void start() throws Exception {
		startHost();
	}

	@Test
	public void eachViewShowsItsCameraTitleAndTime() throws Exception {
		// Seconds since the epoch, to compare with currentTime within 10 seconds.
		long now = System.currentTimeMillis() / 1000;
		waitFor("view 3's title", () -> "CAM 04".equals(screen(3).currentTitle));
		assertTrue(Math.abs(screen(0).currentTime - now) < 10);
		// Searching from index 0 covers every request since the host started.
		assertFalse(requests(0, "Live\\.cgi\\?cmd=stream_ctrl.*&camera=15&.*action=start").isEmpty());
		assertTrue(host.statusLines.contains("callbackEventMessage 32"));
	}

	@Test
	public void endOfStreamTellsThePageAndReconnects() throws Exception {
		int from = dvr.requests().size();
		// Ending the streams must bring callbackEventMessage 33 to the page, followed by a new
		// register_stream and a new start.
		dvr.endStreams();
		waitFor("the disconnect message", () -> host.statusLines.contains("callbackEventMessage 33"));
		waitForRequest(from, "Live\\.cgi\\?cmd=register_stream");
		waitForRequest(from, "action=start");
	}

	@Test
	public void refusedCredentialsStreamNothingAndStopStartShowsTheViewsAgain() throws Exception {
		// A second recorder whose password differs from the one in deviceInfo, so registration
		// with it fails.
		DvrStandIn refusing = new DvrStandIn(0, "admin", "another");
		refusing.start();
		String port = view().deviceInfo.serverPort;
		PlayScreen stopped = screen(0);
		// The decoder is created before stop and attached after it. changeSingleChannel then runs
		// on a view that no longer has a manager, and every VideoDecoder thread must still end.
		VideoDecoder decoder = new VideoDecoder(stopped);
		view().stop();
		// a stopped view has no manager left to switch its channel with
		stopped.mVideoDecoder = decoder;
		stopped.changeSingleChannel(1);
		waitFor("the decoders to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof VideoDecoder));
		view().deviceInfo.serverPort = String.valueOf(refusing.port());
		view().start();
		// With the wrong credentials no session ID is obtained. In the next two seconds no
		// stream_ctrl request reaches that recorder, and view 0 has no title.
		assertFalse(view().channelManager.getNewSessionID());
		Thread.sleep(2000);
		assertTrue(refusing.requests().stream().noneMatch(r -> r.contains("stream_ctrl")));
		assertEquals(null, screen(0).currentTitle);

		// Puts back the first recorder and waits for "CAM 01", so the later tests have working
		// views.
		view().stop();
		refusing.stop();
		view().deviceInfo.serverPort = port;
		view().start();
		waitFor("view 0 again", () -> "CAM 01".equals(screen(0).currentTitle));
	}

	@Test
	public void timeTextFollowsTheDateAndTimeFormats() {
		// These are the instant 1700000000 shown in UTC. dateFormat is i / 2, giving
		// year-month-day, day-month-year and month-day-year. timeFormat is i % 2, where 0 is
		// 12-hour with AM/PM and 1 is 24-hour.
		String[] expected = { "2023-11-14 10:13:20 PM", "2023-11-14 22:13:20", "14-11-2023 10:13:20 PM",
				"14-11-2023 22:13:20", "11-14-2023 10:13:20 PM", "11-14-2023 22:13:20" };
		try {
			for (int i = 0; i < expected.length; i++) {
				DeviceInfo.dateFormat = i / 2;
				DeviceInfo.timeFormat = i % 2;
				assertEquals(expected[i], DeviceInfo.systemTimeSecToString(1700000000L));
			}
		} finally {
			// The formats are statics, so they are reset for the other tests.
			DeviceInfo.dateFormat = 0;
			DeviceInfo.timeFormat = 0;
		}
	}

	@Test
	public void aViewWhoseDecoderIsNotRunningStartsItWithTheNextFrame() throws Exception {
		PlayScreen screen = screen(5);
		// The running decoder is stopped and an unstarted one is put in its place. Storing one
		// frame through bufferInOut(1, ...) must start it.
		screen.mVideoDecoder.stopDecoder();
		VideoDecoder decoder = new VideoDecoder(screen);
		screen.mVideoDecoder = decoder;
		StreamFrameData frame = new StreamFrameData(0);
		frame.type = 0;
		frame.size = 0;
		screen.bufferInOut(1, frame);
		assertTrue(decoder.isAlive());
	}

	@Test
	public void channelsOfARecorderThatIsNoDvrStartNoParser() throws Exception {
		ChannelManager cm = view().channelManager;
		int from = dvr.requests().size();
		// The parser is stopped first. With IPCAM, startChannels must leave parser null. The
		// finally puts DVR back and restarts, and the test then waits for the start request.
		cm.stopParser();
		view().deviceInfo.protocol = DeviceInfo.IPCAM;
		try {
			cm.startChannels();
			assertNull(cm.parser);
		} finally {
			view().deviceInfo.protocol = DeviceInfo.DVR;
			cm.startChannels();
		}
		waitForRequest(from, "action=start");
	}

	@Test(timeout = 5000)
	public void aStreamThatEndsInsideAReadIsMarkedEnded() {
		byte[] buffer = new byte[10];
		// Ten bytes are asked for but only five are there. The buffer must then begin with "!!!",
		// and the timeout catches a read that would block.
		NetUtils.readNByte(buffer, 0, 10, new BufferedInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 })));
		assertEquals("!!!", new String(buffer, 0, 3));
	}

	@Test
	public void aRecorderThatCannotBeReachedAnswersNothing() throws Exception {
		int port;
		// Opening and closing a server socket gives a port where nothing listens. Both forms of
		// executeHttpGet must return null for it.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		assertNull(NetUtils.executeHttpGet("http://127.0.0.1:" + port + "/cgi-bin/Live.cgi?cmd=register_stream"));
		assertNull(NetUtils.executeHttpGet("http://127.0.0.1:" + port + "/cgi-bin/Log.cgi", "admin", "11111111", null));
	}
}
