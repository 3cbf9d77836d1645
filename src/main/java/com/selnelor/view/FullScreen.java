package com.selnelor.view;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The full-screen window: closing it gives the video canvas back to the applet.
 */
public class FullScreen extends JFrame {

	private MultiView mMultiView = null;

	public FullScreen() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Acts only while still full screen and only after setView, so a second close does
				// nothing.
				if (mMultiView != null && ImageRender.isFullScreen) {
					mMultiView.cancelFullScreen();
					mMultiView.imagerender.setAppletLayout();
					ImageRender.isFullScreen = false;
				}
			}
		});
	}

	public void setView(MultiView _multiView) {
		mMultiView = _multiView;
	}
}
