/*
 * Keeps the parent MultiView passed at construction, returned by getParent, and an active flag
 * that starts false; MAX_CHANNEL fixes the channel count at 32.
 */
package com.selnelor.view;

public class ChannelPanel{

	public static final String TAG = "ChannelPanel";

	public static final int MAX_CHANNEL = 32;

	private static final int VISIBLE    = 0;
	private static final int INVISIBLE  = 4;

	private MultiView mMultiView = null;

	private boolean isActive = false;

	public ChannelPanel( MultiView _mMultiView){
		mMultiView = _mMultiView;
	}


	public MultiView getParent() {
		return mMultiView;
	}

	private void findChannelPanelViewbyId(){

	}

	private void setListner(){


	}

	public boolean isActive() {
		return isActive;
	}

}
