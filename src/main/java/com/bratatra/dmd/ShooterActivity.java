/*
 * Runs panorama capture: it creates a DMD_Capture at HD resolution, places its shooter view in the
 * preview layout, and turns the library's callbacks into UI changes. The start button alternates
 * between startShootingWithMaxFovX and finishShooting, and mIsShootingStarted records which call
 * comes next; the shootingCompleted and deviceVerticalityChanged callbacks also change that
 * button. The FOV and exposure buttons cycle values stored in Settings, and exposure is also
 * pushed to the capture engine. Originals are exported into the image's folder, and once stitching
 * completes the activity opens ViewerActivity for the same imageId and finishes. The camera runs
 * between onResume and onPause.
 */
package com.bratatra.dmd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bratatra.BratatraApp;
import com.bratatra.library.R;
import com.bratatra.util.Constants;
import com.bratatra.util.settings.ExposureEnum;
import com.bratatra.util.settings.FovEnum;
import com.bratatra.util.settings.Settings;
import com.bratatra.widgets.CaptureCircleView;
import com.welletor.dmd_lib.CallbackInterfaceShooter;
import com.welletor.dmd_lib.DMD_Capture;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.HashMap;

public class ShooterActivity extends Activity{

	/**
	 * True from a start click until a finish click or a shootingCompleted(false) callback resets
	 * it.
	 */
	private boolean mIsShootingStarted = false;
	private DMD_Capture mDMDCapture;
	private ImageButton exposureButton;
	private Button angleButton;
	private ImageButton mButtonStart;
	private RelativeLayout mRelativeLayout;
	private String mPanoramaPath;
	private RelativeLayout mRelativeLayoutRoot;
	private View flashingView;
	private Settings settings;
	/**
	 * Defaults overwritten in onCreate with the display's pixel size, which onResume passes to
	 * startCamera.
	 */
	private int mWidth = 400;
	private int mHeight = 500;
	private CaptureCircleView captureCircle;
	Animation fadeOutAnimation;
	private String imageId;
	
	protected AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_capture_view);
		settings = new Settings(this);
        
		// find width and height
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		mWidth = displayMetrics.widthPixels;
		mHeight = displayMetrics.heightPixels;
		
		// initialization of DMD shooter lib
		mDMDCapture = new DMD_Capture();
		// The resolution is set before initShooter creates the shooter view.
		mDMDCapture.setResolutionHD();	

		mRelativeLayoutRoot = (RelativeLayout) findViewById(R.id.photoCaptureMainLayout);
		
		// add the shooter view to the preview layout
		mRelativeLayout = (RelativeLayout) findViewById(R.id.photoCapturePreview);
		mRelativeLayout.addView(mDMDCapture.initShooter(this, mCallbackInterface, getWindowManager().getDefaultDisplay().getRotation(), false));
		
		this.flashingView = this.findViewById(R.id.flashing_view);
		this.fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		// Fill-after keeps the animation's end state, so the flashing view stays faded out once
		// the fade finishes.
		this.fadeOutAnimation.setFillAfter(true);
		
		// Create start button
		mButtonStart = (ImageButton) findViewById(R.id.startButton);
		mButtonStart.setOnClickListener(startButtonClickListener);

		angleButton = (Button) findViewById(R.id.buttonAngle);
		angleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Picks the first value in declaration order that is above the current one and
				// wraps to the first value when none is. For example, if the values were 90, 180
				// and 360, a current 180 becomes 360, and a current 360 becomes 90 after the wrap
				// sets i to 0 and the next pass breaks.
				int current = settings.getFov();
				FovEnum[] values = FovEnum.values();
				
				// pick the first value above the current one, wrapping around once
				int nextValue = values[0].value;
				int i = 1;
				boolean finishLoop = false;
				while(current >= nextValue)
				{
					nextValue = values[i].value;
					i++;
					
					if(i >= values.length && !finishLoop)
					{
						i = 0;
						finishLoop = true;
					}else if(finishLoop){
						break;
					}
				}
				
				settings.setFov(nextValue);
				updateFov();
			}
		});
		
		exposureButton = (ImageButton) findViewById(R.id.buttonExposure);
		exposureButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Advances by ordinal in the same way: the next constant in declaration order,
				// with the last one wrapping to the first. With three constants, ordinal 0 becomes
				// ordinal 1 and ordinal 2 becomes ordinal 0.
				ExposureEnum current = settings.getExposure();
				ExposureEnum[] values = ExposureEnum.values();
				
				ExposureEnum nextValue = values[0];
				int i = 1;
				boolean finishLoop = false;
				while(current.ordinal() >= nextValue.ordinal())
				{
					nextValue = values[i];
					i++;
					
					if(i >= values.length && !finishLoop)
					{
						i = 0;
						finishLoop = true;
					}else if(finishLoop){
						break;
					}
				}
				
				settings.setExposure(nextValue);
				updateExposure();
			}
		});

        //Ads
        if (BratatraApp.isFree()) {
            adView = new AdView(this, AdSize.BANNER, getString(R.string.adMob_id));
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // For this rule any nonzero second argument means the rule is on.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            adView.setLayoutParams(params);
            mRelativeLayoutRoot.addView(adView);
            AdRequest adRequest = new AdRequest();
            adRequest.addTestDevice(getString(R.string.adMob_testDevices));
            adView.loadAd(adRequest);
        }
		
		// The guide circle sits over the shooter view and stays hidden until a capture starts.
		captureCircle = new CaptureCircleView(this);
		captureCircle.setVisibility(View.GONE);
		mRelativeLayout.addView(captureCircle);
		
		// Originals are exported under CYGLO_GALLERY/imageId/ORIGINAL_FOLDER, inside the per-image
		// folder that LoaderActivity removes recursively on delete.
		mDMDCapture.setExportOriOn();
		imageId = getIntent().getStringExtra("imageId");
		mDMDCapture.setExportOriFolder(Constants.CYGLO_GALLERY + File.separator + imageId + File.separator + Constants.ORIGINAL_FOLDER);
		
		// Applies the stored FOV and exposure to the button labels and the capture engine before
		// the first shot.
		updateSettings(); // update settings
	}
	
	private void updateFlash() {
		// TODO: update flash ui
	}

	/**
	 * Shows the stored FOV followed by a degree sign.
	 */
	private void updateFov() {
		angleButton.setText(String.valueOf(settings.getFov()) + "°");
	}
	
	/**
	 * Sets the icon from the enum's resource, then maps AUTO, LOCKED and LOCKED_ON_FIRST to their
	 * capture calls; a constant other than these three would change only the icon.
	 */
	private void updateExposure() {
		exposureButton.setImageResource(settings.getExposure().resource);
		
		if (settings.getExposure().equals(ExposureEnum.AUTO))
			mDMDCapture.setExposureAuto();
		else if (settings.getExposure().equals(ExposureEnum.LOCKED))
			mDMDCapture.setExposureLocked();
		else if (settings.getExposure().equals(ExposureEnum.LOCKED_ON_FIRST))
			mDMDCapture.setExposureLockedOnFirst();
	}
	
	private void updateSettings() {
		updateFlash();
		updateFov();
		updateExposure();
	}

	/*
	 * Start Button Click Listener
	 */
	private View.OnClickListener startButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// On start, the panorama goes to CYGLO_GALLERY/imageId_temp with the stored FOV as the
			// maximum horizontal field of view. A second click calls finishShooting but leaves the
			// UI as it is; shootingCompleted restores it.
			if (!mIsShootingStarted) {
				mPanoramaPath = Constants.CYGLO_GALLERY + File.separator + imageId + "_temp";
				mDMDCapture.startShootingWithMaxFovX(mPanoramaPath, settings.getFov());
				mIsShootingStarted = true;
				switchViewToCapturing();
			} else {
				mDMDCapture.finishShooting();
				mIsShootingStarted = false;
			}
		}
	};
	
	/**
	 * Hides the start and exposure buttons during capture; the angle button stays visible.
	 */
	public void switchViewToCapturing() {
		captureCircle.setVisibility(View.VISIBLE);
		mButtonStart.setVisibility(View.GONE);
		exposureButton.setVisibility(View.GONE);
	}
	
	public void switchViewToNotCapturing() {
		captureCircle.setVisibility(View.GONE);
		mButtonStart.setVisibility(View.VISIBLE);
		exposureButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the overlay and fades it out; it does nothing if onCreate has not yet set the view or
	 * the animation.
	 */
	public void flashView() {
		if (flashingView != null && fadeOutAnimation != null){
			flashingView.setVisibility(View.VISIBLE);
			flashingView.startAnimation(fadeOutAnimation);
		}
	}


	
	// call back listener
	private CallbackInterfaceShooter mCallbackInterface = new CallbackInterfaceShooter() {

		@Override
		public void refreshStatus(double horizontalPosition, double verticalPosition) {
			// The library's horizontal and vertical positions are passed straight to the guide
			// circle.
			captureCircle.updateParameters(horizontalPosition, verticalPosition);
		}
		
		@Override
		public void onGalleryIconClicked() {

		}

		@Override
		public void preparingToShoot() {
			
		}

		@Override
		public void canceledPreparingToShoot() {

		}

		@Override
		public void takingPhoto() {
			flashView();
		}

		@Override
		public void photoTaken() {
			System.out.println("photo taken");
		}

		@Override
		public void shotTakenPreviewReady(Bitmap bitmapPreview) {

		}

		@Override
		public void shootingCompleted(final boolean shootingCompleted) {
			// The guide circle is hidden when shooting completed; a capture reset (fewer than
			// two shots, or a pause) brings the start button back, ready to start again.
			if(shootingCompleted)
				captureCircle.setVisibility(View.GONE);
			else {
				mIsShootingStarted = false;
				switchViewToNotCapturing();
			}
		}

		@Override
		public void stitchingCompleted(HashMap<String, Object> resultMap) {
			// Opens the viewer for the same imageId and finishes this activity, removing it from
			// the back stack.
			Intent intent = new Intent(ShooterActivity.this, ViewerActivity.class);
			intent.putExtra(ViewerActivity.IMAGE_ID_EXTRA, imageId);
			ShooterActivity.this.startActivity(intent);
			ShooterActivity.this.finish();
		}
		@Override
		public void deviceVerticalityChanged(final int status) {
			// 1 means the device is held vertically
			if(status == 1)
			{
				// When vertical, the start listener is reattached at full opacity; any other
				// status removes the listener and dims the button, so clicks are ignored while the
				// device is tilted.
				mButtonStart.setOnClickListener(startButtonClickListener);
				mButtonStart.setAlpha(1.0f);
			}
			else
			{
				mButtonStart.setOnClickListener(null);
				mButtonStart.setAlpha(0.5f);
			}
		}

		@Override
		public void compassEvent(HashMap<String, Object> eventValues) {
			
		}
	};

	long[] pattern ={0,100,0};
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The camera is stopped on every pause and started again in onResume with the display size
		// taken in onCreate.
		mDMDCapture.stopCamera();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		mDMDCapture.startCamera(this,mWidth, mHeight);
	}

}
