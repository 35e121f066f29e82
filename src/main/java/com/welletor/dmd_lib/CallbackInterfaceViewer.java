/*
 * Declares the callbacks for viewer events: panorama loading and thumbnail generation finishing,
 * touches, and confirmed single taps.
 */
package com.welletor.dmd_lib;

public interface CallbackInterfaceViewer {
	
	public void onFinishLoadingPanorama();

	public void onFinishGeneratingThumbnail();
	
	public void onTouchEvent_Viewer();
	public void onSingleTapConfirmed();	
}
