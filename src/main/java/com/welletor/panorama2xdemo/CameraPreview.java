/*
 * Shows a Camera preview on a SurfaceView and wraps the Camera.Parameters calls for white balance,
 * color effects, exposure and white-balance locks, and picture and preview sizing. Surface
 * callbacks attach the holder to the camera, and surfaceChanged starts the preview;
 * mIsCameraStarted makes startPreview and stopPreview skip redundant calls. setWhiteBalance and
 * setColorEffect remember the chosen modes, and setCameraParameters applies them again when
 * supported, together with focus, flash, picture size, preview size and format. The size helpers
 * choose among the camera's supported sizes using screen and panorama values from Globals.
 * setCameraParameters needs a camera set, as it reads parameters without a null check.
 */
package com.welletor.panorama2xdemo;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welletor.dmd_lib.Globals;

import java.io.IOException;
import java.util.List;

//----------------------------------------------------------------------------------------------------------------------
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback 
{
	private SurfaceHolder 	mHolder;
	/**
	 * May be null, in which case most methods do nothing or return a default; it is replaced by
	 * setCamera.
	 */
	private Camera 			mCamera;
	private String TAG = "DMD_Demo";
	/**
	 * Set only after a successful startPreview and cleared by stopPreview, so repeated start or
	 * stop calls are skipped.
	 */
	private boolean mIsCameraStarted = false;
	/**
	 * Last mode passed to setWhiteBalance. Null means none has been chosen, and
	 * setCameraParameters then applies auto.
	 */
	private String mWhiteBalanceMode = null;
	/**
	 * Likewise for setColorEffect, where null makes setCameraParameters apply EFFECT_NONE.
	 * getSelectedColorEffect returns this field rather than the camera's value.
	 */
	private String mColorEffect = null;
	
    //------------------------------------------------------------------------------------------------------------------

	public CameraPreview(Context context, Camera camera)
	{
		super(context);
		mCamera = camera;

		// install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// deprecated setting
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void setCamera(Camera camera) 
	{
		// Only swaps the reference: the new camera gets the preview display only from the next
		// surfaceChanged, and mIsCameraStarted keeps its old value.
		mCamera = camera;
	}

	//------------------------------------------------------------------------------------------------------------------

	public List<String> getListSupportedWhiteBalance()
	{
		if (mCamera != null)
			return mCamera.getParameters().getSupportedWhiteBalance();
		else
			return null;
	}

	//------------------------------------------------------------------------------------------------------------------

	public List<String> getListSupportedColorEffects()
	{
		if (mCamera != null)
			return mCamera.getParameters().getSupportedColorEffects();
		else
			return null;
	}

	//------------------------------------------------------------------------------------------------------------------

	public boolean isAutoExposureLockSupported()
	{
		// These lock queries exist only from API 14, so older devices report no support, as does a
		// missing camera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mCamera != null)
		{
			return mCamera.getParameters().isAutoExposureLockSupported();
		}
		else
		{
			return false;
		}
	}

	//------------------------------------------------------------------------------------------------------------------

	public void setAutoExposureLockStatus(boolean locked)
	{
		// Does nothing when the lock is unsupported or there is no camera, since the support check
		// covers both. Otherwise it fetches the full parameter set, changes the lock and writes
		// the set back.
		if (isAutoExposureLockSupported())
		{
			Camera.Parameters params = mCamera.getParameters();
			params.setAutoExposureLock(locked);

			mCamera.setParameters(params);
		}
	}

	//------------------------------------------------------------------------------------------------------------------

	public boolean isAutoWhiteBalanceLockSupported()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mCamera != null)
		{
			return mCamera.getParameters().isAutoWhiteBalanceLockSupported();
		}
		else
		{
			return false;
		}
	}

	//------------------------------------------------------------------------------------------------------------------

	public void setAutoWhiteBalanceLockStatus(boolean locked)
	{
		// Same pattern as the exposure lock, gated by the white-balance lock support check.
		if (isAutoWhiteBalanceLockSupported())
		{
			Camera.Parameters params = mCamera.getParameters();
			params.setAutoWhiteBalanceLock(locked);

			mCamera.setParameters(params);
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	public String getSelectedWhiteBalance()
	{
		// Reads the camera's current value, or "" without a camera, whereas getSelectedColorEffect
		// returns only the remembered field.
		if (mCamera != null)
			return mCamera.getParameters().getWhiteBalance();
		else
			return "";
	}
	//------------------------------------------------------------------------------------------------------------------

	public void setWhiteBalance(String wb)
	{
		if (mCamera != null)
		{
			Camera.Parameters params = mCamera.getParameters();
			params.setWhiteBalance(wb);
			// Stored before setParameters, so it survives a rejected value; setCameraParameters
			// applies it again once the camera supports it.
			mWhiteBalanceMode = wb;

			// A rejected value is swallowed: the camera keeps its previous white balance while
			// mWhiteBalanceMode already holds the new one.
			try
			{
				mCamera.setParameters(params);
			}
			catch (Exception e)
			{
				// unsupported white balance is ignored
			}
		}

	}

	//------------------------------------------------------------------------------------------------------------------

	public void setColorEffect(String ce)
	{
		if (mCamera != null)
		{

			Camera.Parameters params = mCamera.getParameters();
			params.setColorEffect(ce);
			// Stored before setParameters, as with the white balance mode, so setCameraParameters
			// can apply it again later.
			mColorEffect = ce;

			try
			{
				mCamera.setParameters(params);
			}
			catch (Exception e)
			{
				// unsupported color effect is ignored
			}
		}

	}

	//------------------------------------------------------------------------------------------------------------------

	public String getSelectedColorEffect()
	{
		return mColorEffect;
	}
	//------------------------------------------------------------------------------------------------------------------

	public float getCameraMegaPixelCount()
	{
		float megaPixels = 0;
		if (mCamera != null)
		{
			// Example: a largest size of 4000x3000 gives 4000*3000/1000000.0 = 12.0. The result
			// stays 0 when there is no camera or no supported size.
			Size tmpSize = getMaxSize(mCamera.getParameters().getSupportedPictureSizes());
			if (tmpSize != null)
				megaPixels = (float)(tmpSize.width * tmpSize.height / 1000000.0);
		}

		return megaPixels;
	}

	//------------------------------------------------------------------------------------------------------------------

	public void setCameraParameters()
	{
		// Before API 14 the preview is stopped here and started again at the end, so the
		// parameters are written while it is stopped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			stopPreview();

		Camera.Parameters params = mCamera.getParameters();
		if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);


		// Flash off
		if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF))
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);


		// Defaults and remembered modes are applied only when supported, as a rejected one would
		// make setParameters below drop them all.
		if (mWhiteBalanceMode == null) 
		{
			// Auto white balance
			if (params.getSupportedWhiteBalance() != null && params.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO))
				params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

		}
		else if (params.getSupportedWhiteBalance() != null && params.getSupportedWhiteBalance().contains(mWhiteBalanceMode))
		{
			params.setWhiteBalance(mWhiteBalanceMode);
		}
		
		if (mColorEffect == null)
		{
			if (params.getSupportedColorEffects() != null && params.getSupportedColorEffects().contains(Camera.Parameters.EFFECT_NONE))
				params.setColorEffect(Camera.Parameters.EFFECT_NONE); 
		}
		else if (params.getSupportedColorEffects() != null && params.getSupportedColorEffects().contains(mColorEffect))
			params.setColorEffect(mColorEffect); 

		// For the picture size, tablets match the panorama height against each size's height and
		// phones against its width, counting only sizes whose width/height equals
		// Globals.ASPECT_RATIO_4_3 exactly. Example on a phone with a value of 1000 and sizes
		// 1600x1200 and 1280x960 of that ratio: the pick is 1280x960, the smallest at least 1000
		// wide.
		int heightOrWidth = Globals.getPanoHeight();
		Size calculatedSize;
		if (Globals.isTablet())
			calculatedSize = getSizeFirstBiggerThanHeight(params.getSupportedPictureSizes(), heightOrWidth, Globals.ASPECT_RATIO_4_3);
		else
			calculatedSize = getSizeFirstBiggerThanWidth(params.getSupportedPictureSizes(), heightOrWidth, Globals.ASPECT_RATIO_4_3);

		// Without a match, the largest supported size is used, and without any supported list, the
		// fixed Globals size.
		if (calculatedSize != null)
			params.setPictureSize(calculatedSize.width, calculatedSize.height);
		else
		{
			Size tmpSize = getMaxSize(params.getSupportedPictureSizes());
			if (tmpSize != null)
				params.setPictureSize(tmpSize.width, tmpSize.height);
			else
				params.setPictureSize(Globals.CAMERA_FIXED_IMAGE_WIDTH, Globals.CAMERA_FIXED_IMAGE_HEIGHT);
		}

		// Preview size
		if (Globals.isNexus4Device())
			params.setPreviewSize(Globals.CAMERA_NEXUS4_PREVIEW_WIDTH, Globals.CAMERA_NEXUS4_PREVIEW_HEIGHT);
		else
		{
			// Preview size, tried in order: a size sharing a screen dimension with the closest
			// ratio, then the closest ratio among sizes of similar pixel count, then fixed Globals
			// values. Both helpers iterate the list directly, so getSupportedPreviewSizes must not
			// return null here.
			Size tmpSize = getBestSizeForRatio1(params.getSupportedPreviewSizes(), Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT);
			if (tmpSize != null)
				params.setPreviewSize(tmpSize.width, tmpSize.height);
			else
			{
				tmpSize = getBestSizeForRatio(params.getSupportedPreviewSizes(), Globals.SCREEN_ASPECT_RATIO);
				if (tmpSize != null)
					params.setPreviewSize(tmpSize.width, tmpSize.height);
				else
					params.setPreviewSize(Globals.CAMERA_FIXED_PREVIEW_WIDTH, Globals.CAMERA_FIXED_PREVIEW_HEIGHT);
			}
		}

		// Preview format
		if (params.getSupportedPreviewFormats() != null && params.getSupportedPreviewFormats().contains(ImageFormat.NV21))
			params.setPreviewFormat(ImageFormat.NV21);

		try 
		{
			// Phones turn the display 90 degrees and tablets keep it. Any exception from either
			// call is swallowed, so failures here are not reported to the caller.
			if (!Globals.isTablet())
				mCamera.setDisplayOrientation(90);

			mCamera.setParameters(params);
		} 
		catch (Exception e) 
		{

		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			startPreview();
	}

	//------------------------------------------------------------------------------------------------------------------

	public void startPreview()
	{
		// A second call while the preview runs does nothing. The flag is set only on success, so a
		// failed start can be retried.
		if (mCamera != null && !mIsCameraStarted)
		{
			try
			{
				mCamera.startPreview();
				mIsCameraStarted = true;
			}
			catch (Exception Ex)
			{
				Log.e(TAG, Ex.getMessage());
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------

	public void stopPreview()
	{

		if (mCamera != null && mIsCameraStarted)
		{
			try
			{
				mCamera.stopPreview();
			}
			catch (Exception Ex)
			{

			}
			finally
			{
				// Cleared in finally, so even a failing stop lets the next startPreview try again.
				mIsCameraStarted = false;
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	public Size getMaxSize(List<Size> listSupportedSizes)
	{
		Size maxSize = null;
		// A later size replaces the current one when its width or its height is greater, so the
		// result follows list order: for [3000x2000, 2000x2500] it is 2000x2500. Returns null for
		// a null or empty list.
		if (listSupportedSizes != null && listSupportedSizes.size() != 0)
		{
			maxSize = listSupportedSizes.get(0);
			for (int i=1; i<listSupportedSizes.size(); i++)
			{
				Size tmpSize = listSupportedSizes.get(i);
				if (tmpSize.width > maxSize.width || tmpSize.height > maxSize.height)
					maxSize = tmpSize;
			}
		}
		return maxSize;
	}

	//------------------------------------------------------------------------------------------------------------------
	public Size getBestSizeForRatio(List<Size> listSupportedSizes, double ratio)
	{
		double tmpDiff = Double.MAX_VALUE;
		Size tmpSize = null;
		// Only sizes whose pixel count differs from the screen's by less than
		// PREVIEW_MAX_VARIATION_PERCENTAGE times the screen's are considered. Example with a
		// 720x1280 screen and a factor of 0.2: the limit is 184320, so 1280x720 (difference 0)
		// qualifies and 800x480 (difference 537600) does not. The list must not be null.
		int maxPixels = (int)(Globals.PREVIEW_MAX_VARIATION_PERCENTAGE * Globals.SCREEN_WIDTH * Globals.SCREEN_HEIGHT);
		for (Size size : listSupportedSizes)
		{
			if (Math.abs(Globals.SCREEN_WIDTH * Globals.SCREEN_HEIGHT - size.width * size.height) < maxPixels)
			{
				double currentRatio;
				// The ratio is height/width on tablets and width/height on phones before it is
				// compared with the caller's ratio.
				if (Globals.isTablet())
					currentRatio = (double)size.height/(double)size.width;
				else
					currentRatio = (double)size.width/(double)size.height;

				double diff = Math.abs(ratio - currentRatio);
				// The smallest ratio difference wins, and on an equal difference the larger area
				// wins. A tie needs an earlier match, so tmpSize is already set there.
				if (tmpDiff > diff)
				{
					tmpDiff = diff;
					tmpSize = size;
				}
				else if (tmpDiff == diff)
				{
					if (size.width * size.height > tmpSize.width * tmpSize.height)
						tmpSize = size;
				}
			}
		}
		return tmpSize;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Only sizes sharing the screen's width or height are considered
	public Size getBestSizeForRatio1(List<Size> listSupportedSizes, int width, int height)
	{
		// On phones the screen dimensions are swapped first. Example: 720x1280 becomes 1280x720,
		// ratio 1.78. Each size is compared as width/height. On ties the first size found is
		// kept.
		if (!Globals.isTablet())
		{
			int tmpWidth = width;
			width = height;
			height = tmpWidth;
		}
		Size tmpSize = null;
		double tmpDiff = Double.MAX_VALUE;
		double ratio = (double)width/(double)height;
		for (Size size : listSupportedSizes)
		{
			// A size counts when its width equals the target width or its height equals the target
			// height. For a 1280x720 target, 1280x768 qualifies with a difference of about 0.11,
			// while 960x540 is skipped even though its ratio is the same. The list must not be
			// null.
			if (size.width == width || size.height == height)
			{
				double diff = Math.abs(ratio - (double)size.width/(double)size.height);
				if (tmpDiff > diff)
				{
					tmpDiff = diff;
					tmpSize = size;
				}
			}
		}
		return tmpSize;
	}
	//------------------------------------------------------------------------------------------------------------------
	public Size getSizeFirstBiggerThanWidth(List<Size> listSupportedSizes, int width, double ratio)
	{
		Size tmpSize = null;
		if (listSupportedSizes == null || listSupportedSizes.size() == 0 || width <= 0)
			return tmpSize;

		boolean ratioNotSpecified;
		if (ratio == -1)
			ratioNotSpecified = true;
		else
			ratioNotSpecified = false;

		for (int i=0; i<listSupportedSizes.size(); i++)
		{
			Size size = listSupportedSizes.get(i);
			if (size.width >= width && (ratioNotSpecified || ratio == size.width*1.0/(size.height*1.0)))
			{
				if (tmpSize == null)
					tmpSize = size;
				else
				{
					if (size.width < tmpSize.width || size.height < tmpSize.height)
						tmpSize = size;
				}
			}
		}

		return tmpSize;
	}

	//------------------------------------------------------------------------------------------------------------------
	public Size getSizeFirstBiggerThanHeight(List<Size> listSupportedSizes, int height, double ratio)
	{
		Size tmpSize = null;
		if (listSupportedSizes == null || listSupportedSizes.size() == 0 || height <= 0)
			return tmpSize;

		boolean ratioNotSpecified;
		if (ratio == -1)
			ratioNotSpecified = true;
		else
			ratioNotSpecified = false;

		for (int i=0; i<listSupportedSizes.size(); i++)
		{
			Size size = listSupportedSizes.get(i);
			if (size.height >= height && (ratioNotSpecified || ratio == size.width*1.0/(size.height*1.0)))
			{
				if (tmpSize == null)
					tmpSize = size;
				else
				{
					if (size.width < tmpSize.width || size.height < tmpSize.height)
						tmpSize = size;
				}
			}
		}

		return tmpSize;
	}

	//------------------------------------------------------------------------------------------------------------------
	public Size getSizeFirstLowerThanWidth(List<Size> listSupportedSizes, int width, double ratio)
	{
		Size tmpSize = null;
		if (listSupportedSizes == null || listSupportedSizes.size() == 0 || width <= 0)
			return tmpSize;

		boolean ratioNotSpecified;
		if (ratio == -1)
			ratioNotSpecified = true;
		else
			ratioNotSpecified = false;

		for (int i=0; i<listSupportedSizes.size(); i++)
		{
			Size size = listSupportedSizes.get(i);
			if (size.width <= width && (ratioNotSpecified || ratio == size.width*1.0/(size.height*1.0)))
			{
				if (tmpSize == null)
					tmpSize = size;
				else
				{
					if (size.width > tmpSize.width || size.height > tmpSize.height)
						tmpSize = size;
				}
			}
		}

		return tmpSize;
	}

	//------------------------------------------------------------------------------------------------------------------
	public Size getSizeFirstLowerThanHeight(List<Size> listSupportedSizes, int height, double ratio)
	{
		Size tmpSize = null;
		if (listSupportedSizes == null || listSupportedSizes.size() == 0 || height <= 0)
			return tmpSize;

		boolean ratioNotSpecified;
		if (ratio == -1)
			ratioNotSpecified = true;
		else
			ratioNotSpecified = false;

		for (int i=0; i<listSupportedSizes.size(); i++)
		{
			Size size = listSupportedSizes.get(i);
			if (size.height <= height && (ratioNotSpecified || ratio == size.width*1.0/(size.height*1.0)))
			{
				if (tmpSize == null)
					tmpSize = size;
				else
				{
					if (size.width > tmpSize.width || size.height > tmpSize.height)
						tmpSize = size;
				}
			}
		}

		return tmpSize;
	}

	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The Surface has been created, now tell the camera where to draw
		// the preview.
		try 
		{
			// If there is no camera at this point, the display is attached later in
			// surfaceChanged.
			if (mCamera != null) 
				mCamera.setPreviewDisplay(holder);
		} 
		catch (IOException e) 
		{
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// empty. Take care of releasing the Camera preview in your activity.
	}


	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{
		if (mHolder.getSurface() == null)
		{
			// preview surface does not exist
			return;
		}

		if (mCamera != null)
		{
			// attach the surface and start the preview
			try 
			{
				// The display is attached again before starting, so a camera given by setCamera
				// after the surface was created still gets it. startPreview does nothing if the
				// preview already runs, so a size change does not restart it.
				mCamera.setPreviewDisplay(mHolder);
				startPreview();

			} 
			catch (Exception e)
			{
				Log.d(TAG, "Error starting camera preview: " + e.getMessage());
			}
		}
	}

}
//----------------------------------------------------------------------------------------------------------------------
