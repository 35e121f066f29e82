/*
 * Base activity for the main screens that builds a shared bottom navigation bar, an optional ad
 * banner and the camera launch. onCreate checks the screen orientation: portrait builds the bar
 * through createBottomMenu, landscape hides the bottom and top bars, and the capture subclass gets
 * neither. createBottomMenu works out the current screen from the concrete subclass, highlights
 * its button and wires the others to the open* methods. Each open* method starts the target screen
 * and finishes this one, while openCamera starts its target without finishing this screen.
 * openCamera records a new id in the static currentImageId, which is also written into saved
 * state.
 */
package com.bratatra.views.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bratatra.BratatraApp;
import com.bratatra.dmd.DMD_PanoActivity_Capture;
import com.bratatra.dmd.ShooterActivity;
import com.bratatra.library.R;
import com.bratatra.util.Constants;
import com.bratatra.util.ViewEnum;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;

public abstract class AbstractMainView extends Activity {
	protected final String TAG = AbstractMainView.class.getSimpleName();
	/**
	 * Request code given to startActivityForResult when the native camera is launched; the result
	 * comes back to onActivityResult carrying this value.
	 */
	protected final int NATIVE_CAMERA_RESULT_CODE = 99;
	protected final String IMPORT_IMAGE_PATH = "importImagePath";
	/**
	 * Id of the most recent capture, set by openCamera; being static, it is shared by every
	 * instance and subclass and outlives the screen that set it.
	 */
	protected static String currentImageId;

	/**
	 * Intent extra key read by the portrait gallery; openPortrait always puts either true or false
	 * under it.
	 */
	protected final String OPEN_NATIVE_CAMERA_PHOTO = "openNativeCameraPhoto";

	protected ImageButton panoButton;
	protected ImageButton portraitButton;
	protected ImageButton captureButton;
	protected ImageButton heartButton;
	protected ImageButton settingsButton;

	protected AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!(this instanceof DMD_PanoActivity_Capture)) {
			// Subclasses must call setContentView before super.onCreate, because the lookups here
			// and in createBottomMenu search the current layout; HeartView does this.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				createBottomMenu();
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Null checks let layouts that lack these bars still pass through the landscape
				// branch.
				LinearLayout buttonWrapper = (LinearLayout) findViewById(R.id.bottomBarRoot);
				if (buttonWrapper != null)
					buttonWrapper.setVisibility(View.GONE);
				RelativeLayout topBarWrapper = (RelativeLayout) findViewById(R.id.top_bar_wrapper);
				if (topBarWrapper != null)
					topBarWrapper.setVisibility(View.GONE);
			}
		}
	}

	protected void createBottomMenu() {
		this.overridePendingTransition(R.xml.fadein, R.xml.fadeout);

		// With no button_wrapper in the layout, all button wiring is skipped, but the ad banner
		// block below still runs.
		if (findViewById(R.id.button_wrapper) != null) {
			// Maps the concrete subclass to its screen; for HeartView this is HEART, so the heart
			// button is drawn selected and tapping it does nothing.
			ViewEnum view = null;
			if (this instanceof MainActivity) {
				view = ViewEnum.PANO_GALLERY;
			} else if (this instanceof PortraitGalleryView) {
				view = ViewEnum.PORTRAIT_GALLERY;
			} else if (this instanceof DMD_PanoActivity_Capture) {
				view = ViewEnum.CAPTURE;
			} else if (this instanceof HeartView) {
				view = ViewEnum.HEART;
			} else if (this instanceof SettingsView) {
				view = ViewEnum.SETTINGS;
			}

			// Final copy so the anonymous click listeners below can capture it.
			final ViewEnum currentView = view;

			panoButton = (ImageButton) findViewById(R.id.pano);
			panoButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!currentView.equals(ViewEnum.PANO_GALLERY))
						openPano();
				}
			});
			if (currentView.equals(ViewEnum.PANO_GALLERY)){
				panoButton.setImageResource(R.drawable.pano_selected);
			}
			
			portraitButton = (ImageButton) findViewById(R.id.port);
			portraitButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!currentView.equals(ViewEnum.PORTRAIT_GALLERY))
						openPortrait();
				}
			});
			if (currentView.equals(ViewEnum.PORTRAIT_GALLERY)){
				portraitButton.setImageResource(R.drawable.portrait_selected);
			}

			captureButton = (ImageButton) findViewById(R.id.camera);
			captureButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The camera button has no current-screen guard; openCamera chooses between
					// native camera and panorama shooter from currentView instead.
					openCamera(currentView);
				}
			});

			heartButton = (ImageButton) findViewById(R.id.heart);
			heartButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!currentView.equals(ViewEnum.HEART))
						openHeart();
				}
			});
			if (currentView.equals(ViewEnum.HEART)){
				heartButton.setImageResource(R.drawable.heart_selected);
			}

			settingsButton = (ImageButton) findViewById(R.id.settings);
			settingsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!currentView.equals(ViewEnum.SETTINGS))
						openSettings();
				}

			});
			if (currentView.equals(ViewEnum.SETTINGS)){
				settingsButton.setImageResource(R.drawable.settings_selected);
			}
		}
		
		// When isFree() returns true, a banner with the ad unit id from resources is appended
		// after the existing children of bottomBarRoot, and the request marks the configured test
		// device.
		if (BratatraApp.isFree()){
			adView = new AdView(this, AdSize.BANNER, getString(R.string.adMob_id));
			adView.setBackgroundColor(getResources().getColor(R.color.bottom_bar_background));
			LinearLayout layout = (LinearLayout)findViewById(R.id.bottomBarRoot);
			layout.addView(adView);
			AdRequest adRequest = new AdRequest();
			adRequest.addTestDevice(getString(R.string.adMob_testDevices));
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Highlights the button, then starts the pano gallery and finishes this activity, so Back does
	 * not return to this screen.
	 */
	public void openPano() {
		panoButton.setImageResource(R.drawable.pano_selected);
		// go back to the pano gallery view
		Intent panoIntent = new Intent(this, MainActivity.class);
		startActivity(panoIntent);
		finish();
	}

	public void openPortrait() {
		openPortrait(false);
	}

	public void openPortrait(boolean openNativeCamera) {
		if (portraitButton != null) {
			portraitButton.setImageResource(R.drawable.portrait_selected);
		}
		// start the portrait gallery intent
		Intent portraitIntent = new Intent(this, PortraitGalleryView.class);

		if (openNativeCamera) {
			portraitIntent.putExtra(OPEN_NATIVE_CAMERA_PHOTO, true);
		} else {
			portraitIntent.putExtra(OPEN_NATIVE_CAMERA_PHOTO, false);
		}
		startActivity(portraitIntent);
		finish();
	}

	public void openCamera(ViewEnum currentView) {
		// Millisecond timestamp used as the capture id; if the clock reads 12345, the native
		// camera path becomes CYGLO_GALLERY/12345/12345.jpg.
		currentImageId = String.valueOf(System.currentTimeMillis());
		// Check if gallery and capture functionality is called from the
		// PortraitGallery or DMD_PanoramaActivity_Capture
		if (currentView.equals(ViewEnum.PORTRAIT_GALLERY) || currentView.equals(ViewEnum.CAPTURE)) {
			// call Native Camera Application for capturing image
			File imageRoot = new File(Constants.CYGLO_GALLERY + File.separator
					+ currentImageId);
			// Create new Folder using date & time (unique because of unique
			// id)
			imageRoot.mkdirs();
			// Append File to this directory
			File imagePath = new File(imageRoot, currentImageId + ".jpg");
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// Write the captured photo to this destination
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(imagePath));
			// This activity is not finished, so the camera result is delivered back here with
			// NATIVE_CAMERA_RESULT_CODE.
			startActivityForResult(takePictureIntent, NATIVE_CAMERA_RESULT_CODE);

			// Otherwise call the panorama shooter
		} else {

			// Panorama branch: for id 12345 it creates CYGLO_GALLERY/12345/ORIGINAL_FOLDER and
			// hands the id to the shooter in the "imageId" extra, without waiting for a result.
			File f = new File(Constants.CYGLO_GALLERY + File.separator
					+ currentImageId + File.separator + Constants.ORIGINAL_FOLDER);
			f.mkdirs(); // make the folders if they don't exist

			Intent intent = new Intent(this, ShooterActivity.class);
			intent.putExtra("imageId", currentImageId);
			startActivity(intent);

		}
	}

	public void openHeart() {
		heartButton.setImageResource(R.drawable.heart_selected);
		Intent heartIntent = new Intent(this, HeartView.class);
		startActivity(heartIntent);
		finish();
	}

	public void openSettings() {
		settingsButton.setImageResource(R.drawable.settings_selected);
		Intent settingsIntent = new Intent(this, SettingsView.class);
		startActivity(settingsIntent);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the capture id under "currentImageId" so it is kept in the saved instance state.
		outState.putString("currentImageId", currentImageId);
	}

	@Override
	public void onDestroy() {
        // The banner exists only when the free check created it, hence the null check; it is
        // destroyed before the activity itself.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
	}
}
