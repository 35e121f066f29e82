/*
 * Declares the notifications an implementer receives over a shoot: preparation and its
 * cancellation, each photo, stitching results and completion, plus device verticality and compass
 * events.
 */
package com.welletor.panorama2xdemo;

import java.util.HashMap;

public interface CallbackInterface 
{
	public void preparingToShoot();
	public void takingPhoto();
	public void photoTaken();
	public boolean stitchingCompleted(HashMap<String, Object> resultMap);
	public void shootingCompleted();
	public void canceledPreparingToShoot();
	public void deviceVerticalityChanged(int verticality);
	public void compassEvent(HashMap<String, Object> resultMap);
	
}
