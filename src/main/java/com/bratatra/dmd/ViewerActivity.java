/*
 * Shows one panorama full screen in a DMD_Viewer GL view added to the root layout, with a bottom
 * bar of save and delete buttons that single taps show or hide. The launching intent supplies the
 * image ID, and savePhoto and clearFolder build their paths under the gallery directory from it.
 * The viewer runs between onResume and onPause. Saving asks the viewer to write an equirectangular
 * JPEG and records its path in Globals, and the activity closes once the viewer reports the
 * thumbnail is done. Delete and back both ask for confirmation, then remove the temp folder before
 * leaving.
 */
package com.bratatra.dmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bratatra.library.R;
import com.bratatra.util.Constants;
import com.bratatra.util.Globals;
import com.bratatra.util.Utils;
import com.welletor.dmd_lib.CallbackInterfaceViewer;
import com.welletor.dmd_lib.DMD_Viewer;

import java.io.File;

public class ViewerActivity extends Activity {

	/**
	 * Intent extra key that the launcher must set to the image ID; without it onCreate calls
	 * finish.
	 */
	public static final String IMAGE_ID_EXTRA = "imageId";

	private DMD_Viewer mDMDViewer;
	private RelativeLayout mRelativeLayoutRoot;
	private String imageId;

	/**
	 * Listener handed to initViewer, so the viewer can call back into this activity for taps and
	 * for the end of thumbnail generation.
	 */
	CallbackInterfaceViewer callbackInterfaceViewer = new CallbackInterfaceViewer() {

		@Override
		public void onTouchEvent_Viewer() {
		}

		@Override
		public void onSingleTapConfirmed() {
			// Only a confirmed single tap toggles the bar, so drags and double taps used for
			// viewing leave it alone.
			ViewerActivity.this.toggleMenuVisibility();

		}

		@Override
		public void onFinishLoadingPanorama() {
			/*
			 * This is called when the panorama is fully loaded.
			 */
		}

		@Override
		public void onFinishGeneratingThumbnail() {
			// Ends the save flow: generateEqui in savePhoto leads here, and finishing returns to
			// the activity that launched this one.
			ViewerActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView or Android throws, and together with
		// the fullscreen flag it gives the viewer the whole screen.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 setContentView(R.layout.activity_viewer);

		mRelativeLayoutRoot = (RelativeLayout) findViewById(R.id.activityViewer_relativeLayoutRoot);

		// Get image ID from extras
		this.imageId = getIntent().getStringExtra(IMAGE_ID_EXTRA);
		if(this.imageId == null) {
			System.err.println("image ID is null");
			this.finish();
		}
		/*
		 * create an instance of DMD_Viewer and call initViewer to get the
		 * GLViewer.
		 */
		mDMDViewer = new DMD_Viewer();
		// initViewer returns the GL view, which is added to the root layout so the callback above
		// is wired to what is drawn.
		mRelativeLayoutRoot.addView(mDMDViewer.initViewer(this,
				callbackInterfaceViewer));

		/*
		 * Add a listener to the delete button
		 */
		ImageButton deleteButton = (ImageButton) findViewById(R.id.trashButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePhoto();
			}
		});

		ImageButton saveButton = (ImageButton) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePhoto();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		/*
		 * call startViewer when the activity resumes
		 */
		mDMDViewer.startViewer();

	}

	@Override
	protected void onPause() {
		super.onPause();

		/*
		 * call stopViewer when the activity pauses
		 */
		mDMDViewer.stopViewer();
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder;
		// The Holo light dialog theme exists only from Honeycomb (API 11), and older devices get
		// the activity's own theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this,
							android.R.style.Theme_Holo_Light_Dialog));

		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setMessage(R.string.confirm_delete_message)
				.setTitle(R.string.confirm_delete_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.confirm_delete_positive_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								clearFolder();
								// Calling the superclass runs the default back action (finishing)
								// rather than this override, which would only open the dialog
								// again.
								ViewerActivity.super.onBackPressed();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							// Cancel only closes the dialog, so the activity and its files stay as
							// they are.
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void savePhoto() {
		Toast.makeText(ViewerActivity.this,
				"Saving pano, please wait", Toast.LENGTH_LONG).show();

		// For example, imageId "abc" gives <gallery>/abc/abc_temp.jpg.
		String tempPath = Constants.CYGLO_GALLERY + File.separator
				+ imageId + File.separator
				+ imageId + "_temp.jpg";
		
		// Static so the screen that is returned to can read where the panorama was written.
		Globals.mPanoramaPath = tempPath;
		
		// Generate the equirectangular image and return to main Gallery Activity
		mDMDViewer.generateEqui(tempPath);
		
		clearFolder();
	}
	public void deletePhoto() {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this,
							android.R.style.Theme_Holo_Light_Dialog));

		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setMessage(R.string.confirm_delete_message)
				.setTitle(R.string.confirm_delete_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.confirm_delete_positive_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								clearFolder();
								// Closes directly because this dialog came from the trash button,
								// not from back.
								ViewerActivity.this.finish();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

	private void clearFolder() {
		// For example, imageId "abc" gives <gallery>/abc_temp, which deleteRecursive removes
		// together with its contents.
		String tempPath = Constants.CYGLO_GALLERY + File.separator + imageId
				+ "_temp";
		File temp = new File(tempPath);
		Utils.deleteRecursive(temp);
	}

	public void toggleMenuVisibility() {
		LinearLayout menulayout = (LinearLayout) findViewById(R.id.bottomBarRoot);
		// Anything other than VISIBLE becomes VISIBLE, so the first tap on a shown bar hides it
		// and the next one brings it back.
		if (menulayout.getVisibility() == View.VISIBLE) {
			menulayout.setVisibility(View.GONE);
		} else {
			menulayout.setVisibility(View.VISIBLE);
		}
	}

}
