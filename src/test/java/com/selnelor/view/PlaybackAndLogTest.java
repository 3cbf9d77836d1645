/*
 * Before any test runs, setup switches the channels from live to playback at START. It stops the
 * parser, starts playback, restarts the channels and waits for a Playback.cgi start request with
 * start_time START and block_id=-1. The tests share that one playback session, so they note the
 * request count before acting. They cover frame times, event flag callbacks, pause and forward,
 * stop with and without isPBCancel, log export, a parser stopped while paused, and the formatting
 * of START.
 */
package com.selnelor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnelor.net.CommandProcess;
import com.selnelor.net.StreamParser;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlaybackAndLogTest extends HostTestBase {

	/**
	 * The month counts from 0, so this is 15 January 2026 at 08:30, as the last test confirms.
	 */
	private static final long START = DeviceInfo.componentTimeToTimestamp(2026, 0, 15, 8, 30);

	@BeforeClass
	public static void start() throws Exception {
		startHost();
		ChannelManager cm = view().channelManager;
		cm.stopParser();
		cm.startPlayback(START);
		cm.startChannels();
		waitForRequest(0, "Playback\\.cgi\\?cmd=stream_ctrl&.*&action=start&start_time=" + START + "&block_id=-1");
	}

	@Test
	public void playbackFramesAreTimedFromTheStartAskedFor() throws Exception {
		// Frame times must land in the 30 seconds from START.
		waitFor("recorded frames", () -> screen(0).currentTime >= START && screen(0).currentTime < START + 30);
	}

	@Test
	public void eventFlagsReachThePageWhenTheyChange() throws Exception {
		// Channel 0 reports flags 0 first and 1 later, each as its own callback line.
		waitFor("the first frame's flags", () -> host.statusLines.contains("callbackEventLog 0 0"));
		waitFor("the changed flags", () -> host.statusLines.contains("callbackEventLog 0 1"));
	}

	@Test
	public void pauseStopsTheFramesAndForwardBringsThemBack() throws Exception {
		int from = dvr.requests().size();
		view().channelManager.playback(CommandProcess.PLAYBACK_PAUSE);
		waitForRequest(from, "&cmd=stream_ctrl&action=pause$");
		// The first 500 ms lets frames already in flight arrive. After that, the time must stay
		// the same for 1.5 seconds.
		Thread.sleep(500);
		long paused = screen(0).currentTime;
		Thread.sleep(1500);
		assertEquals(paused, screen(0).currentTime);

		view().channelManager.playback(CommandProcess.PLAYBACK_FORWARD);
		waitFor("frames again", () -> screen(0).currentTime > paused);
	}

	private static int disconnects() {
		// Counts every disconnect message so far, since a single contains cannot tell a new one
		// from an old one.
		return Collections.frequency(host.statusLines, "callbackEventMessage 33");
	}

	@Test
	public void cancelTellsThePageUnlessIsPBCancelIsSet() throws Exception {
		int before = disconnects();
		int from = dvr.requests().size();
		// With isPBCancel set, stop sends cancel and registers again without a disconnect message,
		// and the flag comes back false. The second stop, with the flag clear, must add exactly
		// one disconnect message.
		MultiView.isPBCancel = true;
		view().channelManager.playback(CommandProcess.PLAYBACK_STOP);
		waitForRequest(from, "&cmd=stream_ctrl&action=cancel$");
		waitForRequest(from, "Playback\\.cgi\\?cmd=register_stream");
		assertFalse(MultiView.isPBCancel);
		assertEquals(before, disconnects());

		// Waits for the restarted playback's start request before stopping it a second time.
		waitForRequest(from, "action=start&start_time=");
		view().channelManager.playback(CommandProcess.PLAYBACK_STOP);
		waitFor("the disconnect message", () -> disconnects() == before + 1);
	}

	@Test
	public void logExportFillsTheLogTextAndFileName() throws Exception {
		view().channelManager.saveLogFile(CommandProcess.SAVE_LOGFILE);
		waitFor("the exported log", () -> MultiView.isSaveLogSuccess);
		assertEquals("dvr_log.txt", MultiView.saveLogFileName);
		assertTrue(MultiView.saveLogString.contains("/cgi-bin/Playback.cgi?cmd=register_stream"));

		// without its file name the log is still taken, under the name it had
		MultiView.isSaveLogSuccess = false;
		dvr.refused.add("attachment");
		try {
			view().channelManager.saveLogFile(CommandProcess.SAVE_LOGFILE);
			waitFor("the log without a file name", () -> MultiView.isSaveLogSuccess);
			assertEquals("dvr_log.txt", MultiView.saveLogFileName);
		} finally {
			dvr.refused.clear();
		}
	}

	@Test
	public void aParserStoppedWhileWaitingForTheRecorderStaysStopped() throws Exception {
		ChannelManager cm = view().channelManager;
		int from = dvr.requests().size();
		cm.playback(CommandProcess.PLAYBACK_PAUSE);
		waitForRequest(from, "&cmd=stream_ctrl&action=pause$");
		// After pausing and stopping the parser, ending the streams must end the parser thread
		// without any new register_stream. startChannels then starts playback again.
		Thread.sleep(500);
		StreamParser parser = cm.parser;
		cm.stopParser();
		from = dvr.requests().size();
		dvr.endStreams();
		waitFor("the parser to end", () -> !parser.isAlive());
		assertTrue(requests(from, "register_stream").isEmpty());

		cm.startChannels();
		waitForRequest(from, "action=start&start_time=");
	}

	@Test
	public void componentTimeComesBackAsTheSameDate() {
		// timeFormat 1 is the 24-hour form, so START comes back as the same date and time it was
		// built from.
		DeviceInfo.timeFormat = 1;
		try {
			assertEquals("2026-01-15 08:30:00", DeviceInfo.systemTimeSecToString(START));
		} finally {
			DeviceInfo.timeFormat = 0;
		}
	}
}
