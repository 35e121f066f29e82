/*
 * Shows a full-screen panorama for the image path passed in the launching intent, placing the view
 * returned by DMD_Load.initLoader into the root layout. In onCreate it opens two data sources and
 * looks up the panoramic record for the intent's imageId, and initUI reads that record to choose
 * between the originals button and the logo. The top and bottom bars offer the originals gallery,
 * an Aviary edit, sharing and deletion, and a single tap on the viewer hides or shows both bars.
 * onResume and onPause start and stop the loader and reopen and close the data sources. After a
 * successful edit it hands the edited file path back to its caller.
 */
package com.bratatra.dmd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bratatra.BratatraApp;
import com.bratatra.dao.OriginalPicture;
import com.bratatra.dao.PanoramicInfo;
import com.bratatra.dao.datasource.OriginalPictureDataSource;
import com.bratatra.dao.datasource.PanoramicInfoDataSource;
import com.bratatra.library.R;
import com.bratatra.util.AviaryHelper;
import com.bratatra.util.Constants;
import com.bratatra.util.Utils;
import com.bratatra.util.ViewerActions;
import com.bratatra.views.OriginalGalleryView;
import com.welletor.dmd_lib.CallbackInterfaceViewer;
import com.welletor.dmd_lib.DMD_Load;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.List;

public class LoaderActivity extends Activity {

	/**
	 * Intent extra key for the panorama file path, read in onCreate and reused as a key in the
	 * result intent built in onActivityResult.
	 */
	public  static final String IMAGE_PATH_EXTRA = "imagePath";
	/**
	 * Request code passed to AviaryHelper.startAviary; onActivityResult only handles results
	 * carrying it.
	 */
	private static final int AVIARY_RESULT_CODE = 1;

	private RelativeLayout mRelativeLayoutRoot;
	private DMD_Load mDMDLoad;
	private String imagePath;
	
	private PanoramicInfoDataSource panoramicInfoDataSource;
	private OriginalPictureDataSource originalPictureInfoDataSource;
	/**
	 * Looked up by imageId in onCreate before initUI runs; initUI reads its original count and
	 * picture id.
	 */
	private PanoramicInfo currentPictureInfos;
	protected AdView adView;
	/**
	 * Cache file name chosen on each edit click; cleared once a successful edit result has been
	 * handled.
	 */
	private String aviaryTempImagePath;
	/**
	 * Read from the "imageId" extra; it keys the record lookup, the deletion of the record and its
	 * originals, and the gallery folder removed on delete.
	 */
	private String imageId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call stays
		// ahead of the layout being set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// find width and height
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// The pixel width and height filled in here become the size passed to initLoader.
		display.getMetrics(displayMetrics);

		setContentView(R.layout.viewer_loader_activity);
		
		mRelativeLayoutRoot = (RelativeLayout) findViewById(R.id.viewerRelativeLayout);
		mRelativeLayoutRoot.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		imagePath = getIntent().getStringExtra(IMAGE_PATH_EXTRA);
		imageId = getIntent().getStringExtra("imageId");
		panoramicInfoDataSource = new PanoramicInfoDataSource(this); 
		panoramicInfoDataSource.open();
		originalPictureInfoDataSource = new OriginalPictureDataSource(this); 
		originalPictureInfoDataSource.open();
		// Must run after both sources are opened and before initUI, which dereferences the record
		// returned here.
		currentPictureInfos = panoramicInfoDataSource.getPanoramicInfoForPictureId(imageId);
		
		initUI();
		
		if(imagePath != null)
		{
			mDMDLoad = new DMD_Load();
			// Only the single-tap callback does anything: it toggles the top and bottom bars; the
			// other viewer callbacks are left empty.
			mRelativeLayoutRoot.addView(mDMDLoad.initLoader(this, imagePath, displayMetrics.widthPixels, displayMetrics.heightPixels, 0, new CallbackInterfaceViewer() {
				
				@Override
				public void onTouchEvent_Viewer() {
				}
	
				@Override
				public void onSingleTapConfirmed() {
					toggleMenuVisibility();
				}
	
				@Override
				public void onFinishLoadingPanorama() {
	
				}
	
				@Override
				public void onFinishGeneratingThumbnail() {
	
				}
			}));
		}else{
			// onPause does not run after a finish in onCreate, so the sources are closed here.
			panoramicInfoDataSource.close();
			originalPictureInfoDataSource.close();
			this.finish();
		}
	}

	/**
	 * Wires the bars' buttons; it needs currentPictureInfos already loaded and the layout already
	 * set.
	 */
	private void initUI() {
		
		RelativeLayout topBarWrapper = (RelativeLayout) findViewById(R.id.top_bar_wrapper);
		topBarWrapper.setBackgroundResource(R.drawable.top_bar_transp);
		//Ads
        if (BratatraApp.isFree() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            adView = new AdView(this, AdSize.BANNER, getString(R.string.adMob_id));
            adView.setBackgroundColor(getResources().getColor(R.color.bottom_bar_background));
            // Add the adView to the layout
            LinearLayout layout = (LinearLayout) findViewById(R.id.bottomBarRoot);
            layout.addView(adView);
            AdRequest adRequest = new AdRequest();
            adRequest.addTestDevice(getString(R.string.adMob_testDevices));
            adView.loadAd(adRequest);
        }
        
        ImageView logoImage = (ImageView)findViewById(R.id.logo_image);
        ImageButton originalsButton = (ImageButton)findViewById(R.id.originals_button_plan_viewer);
        originalsButton.setVisibility(View.VISIBLE);
        // This branch sets the final visibility: one or more originals shows the originals button
        // and hides the logo, while zero hides the button and shows the logo.
        if(currentPictureInfos.getOriginalCount() > 0)
        {
        	originalsButton.setVisibility(View.VISIBLE);
        	logoImage.setVisibility(View.GONE);
        }else{
        	originalsButton.setVisibility(View.GONE);
        	logoImage.setVisibility(View.VISIBLE);
        }
        
        originalsButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoaderActivity.this, OriginalGalleryView.class);
				// The gallery is keyed by the record's picture id, sent under the "panoramicId"
				// extra.
				intent.putExtra("panoramicId", currentPictureInfos.getPictureId());
				LoaderActivity.this.startActivity(intent);
			}
        	
        });
        
        
        Button editButton = (Button) findViewById(R.id.edit_button_plan_viewer);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("click");
                File cacheDir = getCacheDir();
                // Each click names a new file such as "<cacheDir>/<current millis>.jpg", so
                // successive edits do not share an output path.
                aviaryTempImagePath = cacheDir.getPath() + File.separator + System.currentTimeMillis() + ".jpg";
                // Aviary's result comes back through onActivityResult under AVIARY_RESULT_CODE.
                AviaryHelper.startAviary(LoaderActivity.this, imagePath, aviaryTempImagePath, AVIARY_RESULT_CODE);
            }
        });

        // In landscape the edit button stays visible but cannot be pressed.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            editButton.setEnabled(false);
        }
        
        ImageButton shareButton = (ImageButton) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares the panorama as a file URI with subject, title and text from string
				// resources, and always goes through a chooser.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				File file = new File(imagePath);
			    Uri uri = Uri.fromFile(file);
			    // Marks the launched sharing activity to be cleared from this task when the task
			    // is reset.
			    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sharingIntent.setType("image/*");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shareImageSubject));
				sharingIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.shareImageSubject));
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.shareImageText));
				LoaderActivity.this.startActivity(Intent.createChooser(sharingIntent,getString(R.string.shareImageChooserTitle)));
				
			}
        });
        
        ImageButton trashButton = (ImageButton) findViewById(R.id.trashButton);
        trashButton.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Builder confirmDialog;
				// On Honeycomb and later the dialog uses the Holo light dialog theme; older
				// versions get the default builder, which is why the NewApi lint warning is
				// suppressed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					confirmDialog = new Builder(new ContextThemeWrapper(LoaderActivity.this, android.R.style.Theme_Holo_Light_Dialog));
				else
					confirmDialog = new Builder(LoaderActivity.this);
				
				confirmDialog.setMessage(R.string.confirm_delete_message)
				.setTitle(R.string.confirm_delete_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.confirm_delete_positive_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Deletion order: the record is fetched again by imageId and deleted, then
						// each original linked to imageId, then the image's gallery folder
						// recursively, and finally the activity closes.
						panoramicInfoDataSource.deletePanoramicInfo(panoramicInfoDataSource.getPanoramicInfoForPictureId(imageId));
						List<OriginalPicture> originals = originalPictureInfoDataSource.getOriginalPicturesForPanoramicInfo(imageId);
						for (OriginalPicture originalPicture : originals) {
							originalPictureInfoDataSource.deleteOriginalPicture(originalPicture);
						}
						
						File root = new File(Constants.CYGLO_GALLERY + File.separator + imageId);
						Utils.deleteRecursive(root);
						LoaderActivity.this.finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				
				AlertDialog dialog = confirmDialog.create();
				dialog.show();
				
				
			}
        });
	}
	
	/**
	 * Acts only on an OK result for the Aviary request when a temp path was recorded; any other
	 * result leaves the activity open.
	 */
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == AVIARY_RESULT_CODE && aviaryTempImagePath != null && aviaryTempImagePath != "") {
            Intent returnIntent = new Intent();

            returnIntent.putExtra("aviaryTempImagePath", aviaryTempImagePath);
            returnIntent.putExtra(IMAGE_PATH_EXTRA, imagePath);
            // The source image's EXIF orientation angle is returned so the caller can read it from
            // the result.
            int orientation = Utils.getExifOrientationAngle(imagePath);
            returnIntent.putExtra("imageOrientation", orientation);
            returnIntent.putExtra("action", ViewerActions.ADD_PANORAMIC);
            setResult(RESULT_OK, returnIntent);
            LoaderActivity.this.finish();
            // Clearing the path means a later result can no longer pass the temp-path check and is
            // ignored.
            aviaryTempImagePath = null;
        }
	}
	
	/**
	 * The top bar's current visibility decides the toggle, and the bottom bar is set to the same
	 * state, so both bars are always shown or hidden together.
	 */
	public void toggleMenuVisibility() {
	    RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.top_bar_wrapper);
	    LinearLayout bar = (LinearLayout) findViewById(R.id.bottomBarRoot);
	    
		if (actionBar.getVisibility() == View.VISIBLE) {
			actionBar.setVisibility(View.GONE);
			bar.setVisibility(View.GONE);
		} else {
			actionBar.setVisibility(View.VISIBLE);
			bar.setVisibility(View.VISIBLE);
		}

	}
	@Override
	protected void onResume(){
		super.onResume();
		// The loader is restarted on every resume to pair with stopLoader in onPause.
		mDMDLoad.startLoader();
		// The sources are reopened here because onPause closed them.
		panoramicInfoDataSource.open();
		originalPictureInfoDataSource.open();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		mDMDLoad.stopLoader();
		panoramicInfoDataSource.close();
		originalPictureInfoDataSource.close();
	}
	
	@Override
	public void onDestroy() {
	    // adView exists only when the free, portrait branch in initUI created it.
	    if (adView != null)
	    	adView.destroy();
	    super.onDestroy();
	}
	
	
}
