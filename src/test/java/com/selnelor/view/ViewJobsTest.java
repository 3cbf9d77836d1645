/*
 * Drives the multi-view applet with java.awt.Robot mouse input and direct calls, then checks both
 * the requests the test recorder logs and the visible state. The cases are the camera mask sent
 * after a layout or page change, the active view and its audio mask, the right-click camera switch
 * dialog and a channel switch back, full screen on and off, and main versus sub stream frame
 * sizes. One Robot, created in start() with a 30 ms delay after each generated event, serves all
 * tests. Several tests put back what they change: layout and page, the audio flag, and the camera
 * in view 1.
 */
package com.selnelor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selnelor.net.CommandProcess;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewJobsTest extends HostTestBase {

	private static Robot robot;

	@BeforeClass
	public static void start() throws Exception {
		startHost();
		robot = new Robot();
		robot.setAutoDelay(30);
	}

	/** Clicks at a point of the video canvas, inside cell (column, row) of a two by two grid. */
	private static void click(int button, int column, int row, int times) {
		Point origin = view().imagerender.getLocationOnScreen();
		// Column 0 aims at a quarter of the width and column 1 at three quarters; for an 800 pixel
		// wide view, column 1 gives x 600. The same holds for rows and height. A times value of 2
		// makes a double click.
		robot.mouseMove(origin.x + view().getWidth() * (2 * column + 1) / 4, origin.y + view().getHeight() * (2 * row + 1) / 4);
		for (int i = 0; i < times; i++) {
			robot.mousePress(button);
			robot.mouseRelease(button);
		}
		// Waits until the event queue has handled the generated events, so callers can check state
		// right after.
		robot.waitForIdle();
	}

	@Test
	public void layoutAndPageSendTheNewCameraMask() throws Exception {
		try {
			int from = dvr.requests().size();
			// Nine views on page 0 give camera mask 511, bits 0 to 8; four views on page 1 give
			// 240, bits 4 to 7.
			MultiView.liveLayout = 9;
			view().imagerender.setAppletLayout();
			view().channelManager.viewModeChange();
			waitForRequest(from, "cmd=stream_ctrl&.*camera=511&");
			// Views start mapped one to one to cameras, so frames for view 8 carry the title of
			// camera 9.
			waitFor("view 8's frames", () -> "CAM 09".equals(screen(8).currentTitle));

			from = dvr.requests().size();
			MultiView.liveLayout = 4;
			MultiView.livePage = 1;
			view().imagerender.setAppletLayout();
			view().channelManager.viewModeChange();
			waitForRequest(from, "cmd=stream_ctrl&.*camera=240&");
		} finally {
			// Restores four views on the first page even when an assertion fails, since the other
			// tests click cells of a two by two grid.
			MultiView.liveLayout = 4;
			MultiView.livePage = 0;
			view().imagerender.setAppletLayout();
			view().channelManager.viewModeChange();
		}
	}

	@Test
	public void aClickMakesTheViewActiveAndTheAudioFollowsIt() throws Exception {
		view().channelManager.isAudio = true;
		try {
			int from = dvr.requests().size();
			// The lower right cell (column 1, row 1) is view 3; with audio on, the request carries
			// audio=8, which is bit 3.
			click(InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1);
			assertEquals(3, view().channelManager.activeScreen);
			waitForRequest(from, "cmd=stream_ctrl&.*&audio=8&");
			// View 31 is expected to give 1L << 31 = 2147483648 as a positive long, whereas the
			// int 1 << 31 would be -2147483648.
			view().channelManager.activeScreen = 31;
			assertEquals(2147483648L, view().channelManager.getAudioMask());
		} finally {
			view().channelManager.isAudio = false;
			// Clicking the top left cell moves the active view back to the first one.
			click(InputEvent.BUTTON1_DOWN_MASK, 0, 0, 1);
		}
	}

	@Test
	public void theSwitchDialogAndChannelswitchPutAnotherCameraIntoAView() throws Exception {
		int from = dvr.requests().size();
		// Right-clicks the top right cell, view 1, on another thread while this one polls for the
		// dialog to show.
		new Thread(() -> click(InputEvent.BUTTON3_DOWN_MASK, 1, 0, 1)).start();
		waitFor("the switch dialog", () -> dialog() != null);
		JDialog dialog = dialog();
		assertEquals("Choose Camera Switch", dialog.getTitle());
		// Component 0 of the content pane is expected to be the list, with one entry per channel;
		// entry 5 reads CH6.
		JList<?> list = (JList<?>) dialog.getContentPane().getComponent(0);
		assertEquals(MultiView.channelAmount, list.getModel().getSize());
		assertEquals("CH6", list.getModel().getElementAt(5));
		// Clicks the middle of entry 5, choosing camera 6 for view 1. The request sends this as
		// view=1_5, the view index followed by the zero-based camera.
		Rectangle cell = list.getCellBounds(5, 5);
		Point origin = list.getLocationOnScreen();
		robot.mouseMove(origin.x + cell.x + cell.width / 2, origin.y + cell.y + cell.height / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitForRequest(from, "cmd=stream_ctrl&.*&view=1_5&");
		waitFor("camera 6 in view 1", () -> "CAM 06".equals(screen(1).currentTitle));

		// The reply is expected to carry result 1, and view 1 to show CAM 02 again, camera index
		// 1.
		assertTrue(view().channelManager.getChannelSwitch(1, 1).contains("<result>1</result>"));
		waitFor("camera 2 back in view 1", () -> "CAM 02".equals(screen(1).currentTitle));
	}

	/**
	 * Returns the first showing JDialog among all windows, or null when none is showing; the title
	 * is not checked here and is asserted by the caller.
	 */
	private static JDialog dialog() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				return (JDialog) window;
			}
		}
		return null;
	}

	@Test
	public void fullScreenByDoubleClickTaskAndClosingTheWindow() throws Exception {
		// A double click on the top left view is expected to open the full-screen window, move the
		// canvas into its content pane, and set the applet width to the full-screen width.
		click(InputEvent.BUTTON1_DOWN_MASK, 0, 0, 2);
		waitFor("the full-screen window", () -> MultiView.fullscreen.isShowing() && ImageRender.isFullScreen);
		assertSame(MultiView.fullscreen.getContentPane(), view().imagerender.getParent());
		assertEquals(MultiView.fullScreenWidth, MultiView.liveAppletWidth);

		// FULL_SCREEN toggles. This call leaves full screen and puts the canvas back into the
		// applet at the applet's width; the next one enters full screen again.
		view().channelManager.ptzControl(CommandProcess.FULL_SCREEN, 0);
		waitFor("the canvas back in the applet", () -> !ImageRender.isFullScreen);
		assertSame(view(), view().imagerender.getParent());
		assertFalse(MultiView.fullscreen.isShowing());
		assertEquals(view().getWidth(), MultiView.liveAppletWidth);

		view().channelManager.ptzControl(CommandProcess.FULL_SCREEN, 0);
		waitFor("full screen again", () -> ImageRender.isFullScreen);
		// Closing the full-screen window with WINDOW_CLOSING is expected to leave full screen just
		// as the command does, restoring the applet height.
		MultiView.fullscreen.dispatchEvent(new WindowEvent(MultiView.fullscreen, WindowEvent.WINDOW_CLOSING));
		waitFor("the canvas back after closing", () -> view().imagerender.getParent() == view());
		assertFalse(ImageRender.isFullScreen);
		assertEquals(view().getHeight(), MultiView.liveAppletHeight);
	}

	@Test
	public void mainAndSubStreamChangeTheFrameSize() throws Exception {
		switchStream(0);
		// Main stream (0) frames are 704 by 576 and sub stream (1) frames 352 by 288, the sizes
		// the recorder writes into each frame header for that video type.
		waitFor("main stream frames", () -> view().deviceInfo.width == 704 && view().deviceInfo.height == 576);
		switchStream(1);
		waitFor("sub stream frames", () -> view().deviceInfo.width == 352 && view().deviceInfo.height == 288);
	}

	private static void switchStream(int videoType) throws Exception {
		int from = dvr.requests().size();
		ChannelManager cm = view().channelManager;
		cm.mVideoType = videoType;
		// Pauses, stops, updates and resumes the channels in that order, after which a stream_ctrl
		// request carrying the new video_type is expected.
		cm.mainSubPauseChannels();
		cm.mainSubStopChannels();
		cm.channelUpdate();
		cm.mainSubResumeChannels();
		waitForRequest(from, "cmd=stream_ctrl&.*&video_type=" + videoType + "&");
	}
}
