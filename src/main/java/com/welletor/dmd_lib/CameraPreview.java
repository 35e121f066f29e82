/*
 * Shows an android.hardware.Camera preview on a SurfaceView and wraps reads and writes of the
 * camera's parameters. The holder callbacks attach the camera to the surface, and surfaceChanged
 * starts the preview once the surface has a size. The mIsCameraStarted flag guards startPreview
 * and stopPreview, so repeated calls do nothing. The white balance and colour effect passed to the
 * setters are remembered and applied again by setCameraParameters. That method also picks the
 * picture and preview sizes from Globals settings, using the size-search helpers at the end of the
 * class.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CameraPreview extends SurfaceView  implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder; 
	private Camera mCamera; 
	private String TAG = "DMD_Library";
	/**
	 * Set only after camera.startPreview returns and cleared by stopPreview, so start and stop
	 * reach the camera only when the state actually changes.
	 */
	private boolean mIsCameraStarted = false;
	/**
	 * Last mode given to setWhiteBalance; null means none was chosen, and setCameraParameters then
	 * falls back to auto.
	 */
	private String mWhiteBalanceMode = null;
	/**
	 * Last effect given to setColorEffect; null means none was chosen, and setCameraParameters
	 * then falls back to none.
	 */
	private String mColorEffect = null;
	
	/**
	 * Registers itself on its own holder, so the surface lifecycle drives attaching the camera and
	 * starting the preview.
	 */
	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, Camera camera) {
		super(context); 
		mCamera = camera;
		mHolder = getHolder(); 
		mHolder.addCallback(this);  
	 
		// Before Honeycomb a camera preview surface has to be declared as push buffers; later
		// versions set this themselves, and the call is deprecated, hence the suppression.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)  
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
	} 
	
	/**
	 * Only swaps the reference: the new camera is not attached to the surface and mIsCameraStarted
	 * is left as it is, so startPreview skips the new camera while the flag is still true.
	 */
	public void setCamera(Camera camera){
		mCamera = camera;
	}
	
	/**
	 * Null without a camera; otherwise the camera's own list, which the platform returns as null
	 * when the feature is unsupported.
	 */
	public List<String> getListSupportedWhiteBalance(){
		if(mCamera != null)
			return mCamera.getParameters().getSupportedWhiteBalance();
		return null;
	}
	
	public List<String> getListSupportedColorEffects(){
		if(mCamera != null){
			// On devices Globals reports as Nexus 4, a fixed list of six effects is returned
			// instead of the list the camera reports.
			if(Globals.isNexus4Device()){
				List<String> list = new ArrayList<String>();
				list.add(Camera.Parameters.EFFECT_SOLARIZE);
				list.add(Camera.Parameters.EFFECT_SEPIA);
				list.add(Camera.Parameters.EFFECT_POSTERIZE);
				list.add(Camera.Parameters.EFFECT_NEGATIVE);
				list.add(Camera.Parameters.EFFECT_MONO);
				list.add(Camera.Parameters.EFFECT_NONE);
				
				return list;
			}
			else
				return mCamera.getParameters().getSupportedColorEffects();
		}
		return null;
	}
	
	public List<String> getListSupportedFlashModes(){
		if(mCamera != null)
			return mCamera.getParameters().getSupportedFlashModes();
		return null;
	}
	
	/**
	 * Needs a camera set and a non-null mode, since equals is called on it; false when the camera
	 * reports no flash modes at all.
	 */
	public boolean isFlashModeAvailable(String mode){
		if(mCamera.getParameters().getSupportedFlashModes() != null)
			for (String fmode : mCamera.getParameters().getSupportedFlashModes()) {
		        if (mode.equals(fmode)) {
		            return true;
		        }
		    }
		return false;
	}
	
	/**
	 * The exposure lock API exists from Ice Cream Sandwich on, so earlier versions and a missing
	 * camera give false.
	 */
	public boolean isAutoExposureLockSupported(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if(mCamera != null)
				return mCamera.getParameters().isAutoExposureLockSupported();
		}	    
		
		return false;
	}
	
	/**
	 * Does nothing when unsupported; an exception from setParameters is not caught here and
	 * reaches the caller.
	 */
	public void setAutoExposureLockStatus(boolean activated){
		if(isAutoExposureLockSupported()){
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setAutoExposureLock(activated);		
			mCamera.setParameters(parameters); 
		}		
	}
	
	public void setFlashMode(String mode){
		if(mCamera != null){
			Camera.Parameters parameters = mCamera.getParameters(); 
			parameters.setFlashMode(mode);
			
			// An exception from setParameters is caught and ignored, so the caller gets no sign
			// that the mode was not applied.
			try{
				mCamera.setParameters(parameters); 
			}
			catch(Exception e){
				
			}
		}
	}
	
	public boolean isAutoWhiteBalanceLockSupported(){
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if(mCamera != null)
				return mCamera.getParameters().isAutoWhiteBalanceLockSupported();
		}
	    
		return false;
	}
	
	public void setAutoWhiteBalanceLockStatus(boolean activated){
		if(isAutoWhiteBalanceLockSupported()){
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setAutoWhiteBalanceLock(activated);		
			mCamera.setParameters(parameters); 
		}		
	}
	
	public String getSelectedWhiteBalance(){
		if(mCamera != null)
			return mCamera.getParameters().getWhiteBalance();
		// Gives an empty string rather than null when there is no camera, unlike the list getters.
		return "";
	}
	
	public void setWhiteBalance(String wb){
		if(mCamera != null){
			Camera.Parameters parameters = mCamera.getParameters(); 
			parameters.setWhiteBalance(wb);
			
			// Stored before setParameters runs, so a mode the camera rejects is still kept and is
			// tried again by setCameraParameters, which applies it only if it is listed as
			// supported.
			mWhiteBalanceMode = wb;
			
			try{
				mCamera.setParameters(parameters); 
			}
			catch(Exception e){
				
			}
		}
	}
	
	public void setColorEffect(String ce){
		if(mCamera != null){
			Camera.Parameters parameters = mCamera.getParameters(); 
			parameters.setColorEffect(ce);
			
			mColorEffect = ce;
			
			try{
				mCamera.setParameters(parameters); 
			}
			catch(Exception e){
				
			}
		}
	}
	
	public String getSelectedColorEffect(){
		// Returns the remembered value without asking the camera, so it is null until
		// setColorEffect is called, even though the camera has an effect.
		return mColorEffect;
	}
	
	/**
	 * Megapixels of the size getMaxSize picks, e.g. 4000x3000 gives 12,000,000 / 1,000,000 = 12.0;
	 * 0 without a camera or sizes.
	 */
	public float getCameraMegaPixelCount(){
		if(mCamera != null){
			Camera.Size size = getMaxSize(mCamera.getParameters().getSupportedPictureSizes());
			if(size == null)
				return 0;
			
			return (float)((size.width * size.height) / 1000000.0);
		}
		return 0;
	}
	
	public int getCameraMaxWidth()
	{
		// Width of the same getMaxSize pick that getCameraMegaPixelCount uses, or 0;
		// getCameraMaxHeight mirrors this for the height.
		int maxWidth = 0;
		if (mCamera != null)
		{
			Size tmpSize = getMaxSize(mCamera.getParameters().getSupportedPictureSizes());
			if (tmpSize != null)
				maxWidth = tmpSize.width;
		}

		return maxWidth;
	}

	//------------------------------------------------------------------------------------------------------------------

	public int getCameraMaxHeight()
	{
		int maxHeight = 0;
		if (mCamera != null)
		{
			Size tmpSize = getMaxSize(mCamera.getParameters().getSupportedPictureSizes());
			if (tmpSize != null)
				maxHeight = tmpSize.height;
		}

		return maxHeight;
	}

	//------------------------------------------------------------------------------------------------------------------

	public void setCameraParameters() { 
	
	    // Builds one Parameters object and applies it with a single setParameters at the end.
	    // Before Ice Cream Sandwich the preview is stopped first and is not restarted here, so the
	    // caller must call startPreview. Needs mCamera to be set.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    	stopPreview(); 
	    
		Camera.Parameters ps = mCamera.getParameters(); 
		  
		// Auto focus and flash off are set only when the camera lists them, because one
		// unsupported value makes the final setParameters fail.
		if(ps.getSupportedFocusModes() != null)
			if(ps.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) 
				ps.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);  
		
		if(ps.getSupportedFlashModes() != null)
			if(ps.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) 
				ps.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); 
		
		// Null means no mode was chosen, and auto is used when supported. A chosen mode is applied
		// only when supported, as a rejected one would make setParameters below drop them all.
		if(mWhiteBalanceMode == null){
			if(ps.getSupportedWhiteBalance() != null)
				if(ps.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO))
					ps.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO); 
		}
		else if(ps.getSupportedWhiteBalance() != null && ps.getSupportedWhiteBalance().contains(mWhiteBalanceMode)){
			ps.setWhiteBalance(mWhiteBalanceMode);
		}
		
		if(mColorEffect == null){
			if(ps.getSupportedColorEffects() != null)
				if(ps.getSupportedColorEffects().contains(Camera.Parameters.EFFECT_NONE)) 
					ps.setColorEffect(Camera.Parameters.EFFECT_NONE);
		}
		else if(ps.getSupportedColorEffects() != null && ps.getSupportedColorEffects().contains(mColorEffect)){
			ps.setColorEffect(mColorEffect);
		}
	         
		// HD mode picks the smallest size whose width (phones) or height (tablets) reaches
		// Globals.getPanoHeight() and whose width/height exactly equals Globals.ASPECT_RATIO_4_3.
		// Failing that it takes the largest matching size below that length, and failing that the
		// fixed size.
		if(Globals.HD_MODE){
			Camera.Size size = getSizeFirstBiggerThan(ps.getSupportedPictureSizes(), Globals.getPanoHeight(), !Globals.isTablet(), Globals.ASPECT_RATIO_4_3);
			if(size != null){
				ps.setPictureSize(size.width, size.height);		
			}
			else{
				size = getSizeFirstLowerThan(ps.getSupportedPictureSizes(), Globals.getPanoHeight(), !Globals.isTablet(), Globals.ASPECT_RATIO_4_3);
				if(size != null){
					ps.setPictureSize(size.width, size.height);
				}
				else{
					ps.setPictureSize(Globals.CAMERA_FIXED_IMAGE_WIDTH, Globals.CAMERA_FIXED_IMAGE_HEIGHT);
				}
			}
		}
		else
			ps.setPictureSize(Globals.CAMERA_FIXED_IMAGE_WIDTH, Globals.CAMERA_FIXED_IMAGE_HEIGHT);
		//end set picture size

		//begin preview size
		if(Globals.isNexus4Device())
			ps.setPreviewSize(Globals.CAMERA_FIXED_PREVIEW_WIDTH, Globals.CAMERA_FIXED_PREVIEW_HEIGHT);
		else if(Globals.IS_MAX_PREVIEW_SIZE){
			Camera.Size previewSize;
			// Sizes that share a screen dimension are tried first, then the size closest in ratio
			// within the pixel-count tolerance, then the fixed preview size.
			previewSize = getBestSizeForRatio1(ps.getSupportedPreviewSizes(), Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT);
			if(previewSize != null){
				ps.setPreviewSize(previewSize.width, previewSize.height);
			}
			else{
				previewSize = getBestSizeForRatio(ps.getSupportedPreviewSizes(), Globals.SCREEN_ASPECT_RATIO);
				if(previewSize != null){
					ps.setPreviewSize(previewSize.width, previewSize.height);
				}
				else{
					ps.setPreviewSize(Globals.CAMERA_FIXED_PREVIEW_WIDTH, Globals.CAMERA_FIXED_PREVIEW_HEIGHT);	
				}
			}	
		}
		else
			ps.setPreviewSize(Globals.CAMERA_FIXED_PREVIEW_WIDTH, Globals.CAMERA_FIXED_PREVIEW_HEIGHT);
		
	    //Preview Format  
		if(ps.getSupportedPreviewFormats() != null)
			if(ps.getSupportedPreviewFormats().contains(ImageFormat.NV21)) 
				ps.setPreviewFormat(ImageFormat.NV21); 
		  

		try {
			// Phones are rotated to portrait. Both calls share one try, so if
			// setDisplayOrientation throws, setParameters is skipped and every value built above
			// is lost without notice.
			if(!Globals.isTablet()) mCamera.setDisplayOrientation(90);  
			mCamera.setParameters(ps);
		} 
		catch (Exception e) {}
	}
	 

	public void startPreview() {
		if(mCamera != null){
			if(!mIsCameraStarted) {
				// If camera.startPreview throws, the flag stays false, so a later call tries
				// again.
				try {
					mCamera.startPreview();
					mIsCameraStarted = true;
				} catch (Exception e) {	
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}

	public void stopPreview() {
		if(mCamera != null){
			if(mIsCameraStarted) {
				try {	
					mCamera.stopPreview();
				} catch (Exception e) {
				} finally {
					// Cleared in finally, so even a failed stop lets the next startPreview try to
					// start the camera.
					mIsCameraStarted = false;
				}
			}
		}
	}
	
	/**
	 * Not largest by area: a size replaces the current pick when either side is larger. For
	 * [1920x1080, 1280x1440] the result is 1280x1440 (taller) even though 1920x1080 has more
	 * pixels, so the result depends on the list order.
	 */
	public Camera.Size getMaxSize(List<Camera.Size> listSize) {
		Camera.Size retValue = null;
		if (listSize == null || listSize.size() == 0)
			return retValue;
		retValue = listSize.get(0);
		for (int i = 1; i < listSize.size(); i++) {
			Camera.Size tmpSize = listSize.get(i);
			if (tmpSize.width > retValue.width || tmpSize.height > retValue.height)
				retValue = tmpSize;
		}
		
		return retValue;
	}
	
	/**
	 * Candidates are sizes whose pixel count differs from the screen's by strictly less than
	 * screen pixels times Globals.PREVIEW_MAX_VARIATION_PERCENTAGE. Tablets compare height/width
	 * and phones width/height with ratio. Returns null when no size passes; listSize must be
	 * non-null.
	 */
	public Camera.Size getBestSizeForRatio(List<Camera.Size> listSize, double ratio){
		Camera.Size retValue = null;
		Camera.Size tmpSize;
		int maxDeltaPixel = (int)(Globals.SCREEN_WIDTH * Globals.SCREEN_HEIGHT * Globals.PREVIEW_MAX_VARIATION_PERCENTAGE);
		double tmpRatio;
		double minDeltaRatio = Double.MAX_VALUE, tmpDeltaRatio;
		Iterator<Camera.Size> itr = listSize.iterator();
		while(itr.hasNext()){
			tmpSize = itr.next();
			if(Math.abs(Globals.SCREEN_WIDTH * Globals.SCREEN_HEIGHT - tmpSize.width * tmpSize.height) < maxDeltaPixel){ //threshold to select candidates
				if(Globals.isTablet())
					tmpRatio = (double)tmpSize.height / (double)tmpSize.width;
				else
					tmpRatio = (double)tmpSize.width / (double)tmpSize.height;
				
				tmpDeltaRatio = Math.abs(ratio - tmpRatio);
				if(minDeltaRatio > tmpDeltaRatio){
					minDeltaRatio = tmpDeltaRatio;
					retValue = tmpSize;
				}
				else if(minDeltaRatio == tmpDeltaRatio){
					// Equal ratio distance: the size with more pixels wins.
					if(tmpSize.width * tmpSize.height > retValue.width * retValue.height)
						retValue = tmpSize;
				}
			}
		}
		
		return retValue;
	}
	
	public Camera.Size getBestSizeForRatio1(List<Camera.Size> listSize, int width, int height){
		double ratio = 0;
		Camera.Size retValue = null;
		double tmpRatio;
		double minDeltaRatio = Double.MAX_VALUE, tmpDeltaRatio;
		Iterator<Camera.Size> itr;
		
		// On phones the dimensions are swapped, so a 1080x1920 screen is compared as 1920/1080,
		// about 1.78, against each size's width/height. Only sizes sharing that width or height
		// are candidates. Null if none match.
		if(!Globals.isTablet()){
			int n = width;
			width = height;
			height = n;
		}
		
		ratio = (double)width / (double)height;
		itr = listSize.iterator();
		while(itr.hasNext()){
			Camera.Size tmpSize = itr.next();
			if(tmpSize.width == width || tmpSize.height == height){ //threshold to select candidates
				tmpRatio = (double)tmpSize.width / (double)tmpSize.height;
				
				tmpDeltaRatio = Math.abs(ratio - tmpRatio);
				// Strict comparison, so on a ratio tie the earlier size in the list is kept,
				// unlike getBestSizeForRatio.
				if(minDeltaRatio > tmpDeltaRatio){
					minDeltaRatio = tmpDeltaRatio;
					retValue = tmpSize;
				}
			}
		}
		
		return retValue;
	}
	
	/**
	 * Smallest size whose width (checkWidth) or height is at least length, with width/height
	 * exactly equal to ratio, or any ratio for -1. For example, 1600x1200 gives the same double as
	 * 4.0/3.0. Null for an empty list, for length <= 0, or when nothing matches.
	 */
	public Camera.Size getSizeFirstBiggerThan(List<Camera.Size> listSize, int length, boolean checkWidth, double ratio) {
		Camera.Size retValue = null;
		Camera.Size size;
		int len;
		if (listSize == null || listSize.size() == 0) return retValue;
		if (length <= 0) return retValue;
		
		for (int i = 0; i < listSize.size(); i++) {
			size = listSize.get(i);
			
			if (checkWidth)
				len = size.width;
			else
				len = size.height;
					
			if (len >= length) {
				if(ratio == -1 || ratio == ((size.width*1.0) / (size.height*1.0))){
					if (retValue == null)
						retValue = size;
					else {
						// Replaced when either side is smaller, so, as in getMaxSize, the pick
						// depends on the list order when sizes do not nest.
						if (size.width < retValue.width || size.height < retValue.height)
							retValue = size;
					}
				}
			}
		}
		
		return retValue;
	}
	
	/**
	 * Largest size whose chosen side is at most length, with an exact ratio match (-1 accepts any
	 * ratio). Null for an empty list or length <= 0.
	 */
	public Camera.Size getSizeFirstLowerThan(List<Camera.Size> listSize, int length, boolean checkWidth, double ratio) {
		Camera.Size retValue = null;
		Camera.Size size;
		int len;
		if (listSize == null || listSize.size() == 0) return retValue;
		if (length <= 0) return retValue;
		
		for (int i = 0; i < listSize.size(); i++) {
			size = listSize.get(i);
			
			if (checkWidth)
				len = size.width;
			else
				len = size.height;
					
			if (len <= length) {
				if(ratio == -1 || ratio == ((size.width*1.0) / (size.height*1.0))){
					if (retValue == null)
						retValue = size;
					else {
						// Replaced when either side is larger, so the pick depends on the list
						// order just as in getSizeFirstBiggerThan.
						if (size.width > retValue.width || size.height > retValue.height)
							retValue = size;
					}
				}
			}
		}
		
		return retValue;
	}
	 
	
	/* * * * * * * * * * * * * * * * * * * * * 
	 * CALLING BACKS FROM SURFACE HOLDER   * 
	 * * * * * * * * * * * * * * * * * * * * */

	public void surfaceCreated(SurfaceHolder holder) {
	    // Only attaches the camera to the new surface; the preview starts in surfaceChanged, once
	    // the surface has a size.
	    try {
	        if (mCamera != null) {
	            mCamera.setPreviewDisplay(holder); 
	        }
	    } catch (IOException e) {
	        Log.d(TAG, "Error setting camera preview: " + e.getMessage()); 
	    }
	}
	
	/**
	 * Does nothing: the preview is not stopped and mIsCameraStarted is not reset when the surface
	 * goes away.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {  
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	  
		// Skipped until both a surface and a camera exist; the next size change retries.
		if (mHolder.getSurface() == null || mCamera == null) { //take care of null cameras 
			return;
		}
		
	    try { 
	        mCamera.setPreviewDisplay(mHolder); 
	        // Does nothing if the flag is already set, so a size change keeps the running preview
	        // and does not apply the parameters again.
	        startPreview();
	    }
	    catch (Exception e){
	        Log.d(TAG, "Error starting camera preview: " + e.getMessage()); 
	    }
	}
  

}
