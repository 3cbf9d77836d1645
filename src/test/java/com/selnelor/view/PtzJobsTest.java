/*
 * Drives the live view's PTZ paths against the test recorder (dvr) and checks the CGI requests it
 * logs. The paths covered are direct ptzControl calls, auto-tracking limit replies reported back
 * through the host's status lines, a mouse click in object-select mode, and five-byte reports
 * appended to the gamepad device file. The request tests read the recorder's request count before
 * acting and use it as the starting index for waitForRequest. All tests share the host started
 * once in start().
 */
package com.selnelor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.selnelor.net.CommandProcess;
import com.selnelor.net.NetUtils;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class PtzJobsTest extends HostTestBase {

	/**
	 * Path of the EKB200 gamepad device, taken from the EKB200_DEVICE environment variable; new
	 * File throws NullPointerException when the variable is unset, so the class cannot initialise
	 * without it.
	 */
	private static final File GAMEPAD = new File(System.getenv("EKB200_DEVICE"));

	@BeforeClass
	public static void start() throws Exception {
		// Removes the device file before the host starts, so the host comes up with no gamepad
		// file present.
		GAMEPAD.delete();
		startHost();
	}

	@Test
	public void ptzCommandsReachTheRecorderWithActionValueAndStep() throws Exception {
		// Request count before the command, passed to waitForRequest as the index to search from.
		int from = dvr.requests().size();
		view().channelManager.ptzControl(CommandProcess.PTZ_UP, 3);
		// The stream id is matched as 32 word characters, the length of the ids the recorder hands
		// out. PTZ_UP is expected as action tilt, value up, with the speed argument 3 sent as
		// step.
		waitForRequest(from, "Live\\.cgi\\?stream_id=\\w{32}&camera=15&cmd=ptz_ctrl&action=tilt&value=up&step=3$");
	}

	@Test
	public void aMoveAndTheStopRightAfterItAreBothSent() throws Exception {
		int from = dvr.requests().size();
		view().channelManager.ptzControl(CommandProcess.PTZ_LEFT, 2);
		view().channelManager.ptzControl(CommandProcess.PTZ_STOP, 0);
		waitForRequest(from, "action=pan&value=left&step=2$");
		waitForRequest(from, "action=stop$");
	}

	@Test
	public void aReplyWithoutTheTagAskedForGivesNoValue() {
		// A reply with no result element gives null from the string reader and -1 from the numeric
		// one.
		assertNull(NetUtils.getXmlStringValue("result", "<response><other>1</other></response>"));
		assertEquals(-1, NetUtils.getXmlValue("result", "<response><other>1</other></response>"));
	}

	@Test
	public void trackingLimitResultsReachThePage() throws Exception {
		view().channelManager.ptzControl(CommandProcess.PTZ_NVR_AUTOTRACKING_SETLIMITUP, 0);
		waitFor("the accepted limit", () -> host.statusLines.contains("callbackAutoTrackingMessage 1"));
		// With set_limit_down in refused, the recorder answers result 0 to a request whose action
		// or value is that word, which the page is expected to see as callbackAutoTrackingMessage
		// 0.
		dvr.refused.add("set_limit_down");
		view().channelManager.ptzControl(CommandProcess.PTZ_NVR_AUTOTRACKING_SETLIMITDOWN, 0);
		waitFor("the refused limit", () -> host.statusLines.contains("callbackAutoTrackingMessage 0"));
		// Emptied so later tests get normal replies.
		dvr.refused.clear();
	}

	@Test
	public void anObjectSelectClickSendsItsGridPlaceOnce() throws Exception {
		// Puts the view into object-select mode with the crosshair cursor; after the click, both
		// are expected back at their defaults.
		view().channelManager.commandProcess.setObjectSelect();
		view().imagerender.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		int from = dvr.requests().size();
		Point origin = view().imagerender.getLocationOnScreen();
		int x = MultiView.liveAppletWidth / 5;
		int y = MultiView.liveAppletHeight / 2;
		Robot robot = new Robot();
		robot.mouseMove(origin.x + x, origin.y + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The canvas is split into a 250 by 250 grid counted from 1. For example, a 1000 by 500
		// canvas gives x 200 and y 250, cells 4 and 2 wide, so gridX is 200 / 4 + 1 = 51 and gridY
		// is 250 / 2 + 1 = 126.
		int gridX = (int) (x / ((float) MultiView.liveAppletWidth / 250)) + 1;
		int gridY = (int) (y / ((float) MultiView.liveAppletHeight / 250)) + 1;
		waitForRequest(from, "action=auto_tracking&value=object_trigger&value2=" + gridX + "&value3=" + gridY + "$");
		assertFalse(CommandProcess.isObjectSelect);
		assertEquals(Cursor.DEFAULT_CURSOR, view().imagerender.getCursor().getType());
	}

	/**
	 * Appends one five-byte report (x, y, zoom, two button bytes) to the gamepad file. Each int is
	 * cut to its low byte, so -128 is written as 0x80.
	 */
	private static void report(int x, int y, int zoom, int buttons1, int buttons2) throws Exception {
		try (FileOutputStream out = new FileOutputStream(GAMEPAD, true)) {
			out.write(new byte[] { (byte) x, (byte) y, (byte) zoom, (byte) buttons1, (byte) buttons2 });
		}
	}

	@Test
	public void gamepadReportsBecomePtzCommands() throws Exception {
		GAMEPAD.delete();
		// With the device file absent, connecting reports fail; the file is then created empty so
		// the second connect reports success.
		assertEquals("fail", view().channelManager.connectEKB200());

		GAMEPAD.createNewFile();
		try {
			assertEquals("success", view().channelManager.connectEKB200());
			int from = dvr.requests().size();
			// x at -128 with y at 0 is expected to tilt up at step 5; y back to -128, with x and
			// zoom unchanged, is expected to stop.
			report(-128, 0, -128, 0, 0);
			waitForRequest(from, "action=tilt&value=up&step=5$");
			report(-128, -128, -128, 0, 0);
			waitForRequest(from, "action=stop$");

			from = dvr.requests().size();
			// A buttons1 value of 4 is expected to recall preset 3; the report after it releases
			// the button.
			report(-128, -128, -128, 4, 0);
			waitForRequest(from, "action=go_preset&value=3$");
			report(-128, -128, -128, 0, 0);
		} finally {
			// Disconnects, appends the report that the test expects to stop movement, then deletes
			// the file so the device is absent again.
			view().channelManager.disconnectEKB200();
			report(-128, -128, -128, 0, 0);
			GAMEPAD.delete();
		}
	}
}
