/*
 * Runs MultiView as a desktop program by serving as both its AppletStub and its AppletContext. The
 * first argument becomes both the code base and the document base, and each later argument is
 * split at its first '=' into a parameter. start builds the host, sizes a Frame from the width and
 * height parameters, then calls init and start in the order a browser would. Closing the window
 * stops and destroys the applet and exits the JVM. Each status message is printed and appended to
 * statusLines, which the tests poll.
 */
package com.selnelor.view;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the browser's applet plug-in: it gives MultiView its code base (the recorder's
 * URL, args[0]) and name=value parameters (the further args), prints the status line, and shows
 * the applet in a window.
 */
public class AppletHost implements AppletStub, AppletContext {

	public final MultiView multiView = new MultiView();
	public final Frame frame = new Frame("MultiView");
	/**
	 * This is synchronized because applet threads append while test threads read. Iterating over
	 * it or taking a sublist still needs a lock on the list itself.
	 */
	public final List<String> statusLines = Collections.synchronizedList(new ArrayList<String>());

	private final URL codeBase;
	private final Map<String, String> params = new HashMap<String, String>();

	public AppletHost(String[] args) throws Exception {
		codeBase = new URL(args[0]);
		for (int i = 1; i < args.length; i++) {
			// Every parameter argument needs an '='. Without one, indexOf gives -1 and substring
			// throws. If a name repeats, the last value wins.
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		// This must come before init, because MultiView.init calls getCodeBase and getParameter,
		// and both go through this stub.
		multiView.setStub(this);
	}

	public static void main(String[] args) throws Exception {
		start(args);
	}

	public static AppletHost start(String[] args) throws Exception {
		final AppletHost host = new AppletHost(args);
		String width = host.getParameter("width");
		String height = host.getParameter("height");
		host.frame.add(host.multiView);
		// A missing width or height falls back to 800 by 600. A value that is not a number throws
		// NumberFormatException out of start.
		host.frame.setSize(width == null ? 800 : Integer.parseInt(width), height == null ? 600 : Integer.parseInt(height));
		host.frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				host.multiView.stop();
				host.multiView.destroy();
				System.exit(0);
			}
		});
		host.frame.setVisible(true);
		host.multiView.init();
		// Lays out what init added before start runs, so the getWidth and getHeight that
		// MultiView.start passes to setRiftLength are the laid-out size.
		host.frame.validate();
		host.multiView.start();
		return host;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * Resize requests are ignored, so the frame keeps the size set in start.
	 */
	public void appletResize(int width, int height) {
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
		statusLines.add(status);
	}

	/**
	 * The other context services are not provided: clips, images and named applets come back null,
	 * and the document and stream calls do nothing.
	 */
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.<Applet>singletonList(multiView));
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyIterator();
	}
}
