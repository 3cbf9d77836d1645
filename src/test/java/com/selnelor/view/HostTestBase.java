/*
 * Builds the shared fixture. startHost starts a DvrStandIn on a free port with fixed credentials
 * and points AppletHost at it, with the URL first and the given name=value parameters after. It
 * then blocks until view 0 shows "CAM 01". Subclasses call startHost from their @BeforeClass
 * method, and stopHost stops the applet, the frame and the recorder after each class. waitFor
 * polls every 50 ms for up to 15 seconds, and requests filters the recorder's request log from a
 * given index onward.
 */
package com.selnelor.view;

import static org.junit.Assert.fail;

import dvr.DvrStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.AfterClass;

/**
 * Starts the recorder's stand-in in-process and the applet the way the host does, against it.
 */
public abstract class HostTestBase {

	protected static DvrStandIn dvr;
	protected static AppletHost host;

	protected static void startHost(String... params) throws Exception {
		// Port 0 lets the system choose a port; the chosen one is read back through dvr.port().
		dvr = new DvrStandIn(0, "admin", "11111111");
		dvr.start();
		String[] args = new String[params.length + 1];
		args[0] = "http://127.0.0.1:" + dvr.port() + "/";
		System.arraycopy(params, 0, args, 1, params.length);
		host = AppletHost.start(args);
		waitFor("the first frame of view 0", () -> "CAM 01".equals(screen(0).currentTitle));
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.multiView.stop();
		host.frame.dispose();
		dvr.stop();
	}

	protected static MultiView view() {
		return host.multiView;
	}

	protected static PlayScreen screen(int view) {
		return view().channelManager.playScreen[view];
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each sleep, so one that already holds returns at once.
		// fail throws AssertionError, which ends the loop.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** The recorder's requests, from the n-th on, that match the pattern. */
	protected static List<String> requests(int from, String regex) {
		List<String> all = dvr.requests();
		List<String> found = new ArrayList<String>();
		// Math.min turns a start index past the current size into an empty list instead of an
		// exception.
		for (String request : all.subList(Math.min(from, all.size()), all.size())) {
			// find matches anywhere in the request, so callers anchor with $ where the end of the
			// request matters.
			if (Pattern.compile(regex).matcher(request).find()) {
				found.add(request);
			}
		}
		return found;
	}

	protected static void waitForRequest(int from, String regex) throws InterruptedException {
		waitFor("a request matching " + regex, () -> !requests(from, regex).isEmpty());
	}
}
