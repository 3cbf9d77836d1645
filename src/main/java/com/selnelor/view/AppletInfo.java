/*
 * Holds public display, multi-view and single-view widths and heights plus an orientation code,
 * all starting at zero, alongside the MultiView passed at construction.
 */
package com.selnelor.view;

public class AppletInfo {
	private static final String TAG = "appletInfo";
	private MultiView mMultiView  = null;

	public int dispWidth  = 0;
	public int dispHeight = 0;

	public int multiViewWidth  = 0;
	public int multiViewHeight = 0;

	public int singleViewHeight = 0;
	public int singleViewWidth  = 0;

	public int orientation = 0;

	public AppletInfo(MultiView _multiView){
		mMultiView = _multiView;
		calculateDispSize();
	}

	public void calculateDispSize(){

	}

}
