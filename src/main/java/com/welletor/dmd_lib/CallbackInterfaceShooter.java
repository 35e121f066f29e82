/*
 * Declares the callbacks a host implements to get shooting events: preparing to shoot and its
 * cancelling, photo capture, gallery icon clicks, verticality and compass readings, shot preview
 * bitmaps, stitching and shooting completion, and position refreshes.
 */
package com.welletor.dmd_lib;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface CallbackInterfaceShooter {
	
	public void preparingToShoot();
	public void canceledPreparingToShoot();
	
	void photoTaken();
	void takingPhoto();

	void onGalleryIconClicked();
	
	public void deviceVerticalityChanged(int verticality);	
	public void compassEvent(HashMap<String, Object> compass);	
	
	public void shotTakenPreviewReady(Bitmap shotPreview);
	public void stitchingCompleted(HashMap<String, Object> resultMap);	
	public void shootingCompleted(boolean isPano);	
	public void refreshStatus(double horizontalPosition, double verticalPosition);	 
	
}
