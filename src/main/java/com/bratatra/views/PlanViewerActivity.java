/*
 * Shows one image full screen and offers sharing, editing and deletion. onCreate decodes the file
 * at imagePath whole, turns it by its EXIF angle and places it beneath the layout's controls. Edit
 * hands the image to AviaryHelper.startAviary with a new temp path in the cache folder, and
 * onActivityResult passes that path back to the caller and finishes. Delete, after a confirm
 * dialog, removes the gallery record found by imageId and the whole folder of that id. The data
 * source is opened in onCreate and onResume and closed in onPause.
 */
package com.bratatra.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bratatra.dao.datasource.PanoramicInfoDataSource;
import com.bratatra.library.R;
import com.bratatra.util.AviaryHelper;
import com.bratatra.util.Constants;
import com.bratatra.util.Utils;
import com.bratatra.util.ViewerActions;

import java.io.File;

/**
 * Flat viewer for a portrait or an original of a panorama, on the layout of LoaderActivity. An
 * original can only be looked at and shared: it stays with its panorama.
 */
public class PlanViewerActivity extends Activity {

	/**
	 * onActivityResult acts only on results returned under this request code.
	 */
	private static final int AVIARY_RESULT_CODE = 1;

	private PanoramicInfoDataSource panoramicInfoDataSource;
	private String imagePath;
	private String imageId;
	/**
	 * Set on every edit tap and cleared once a result has been passed on. Null means no edit is
	 * pending.
	 */
	private String aviaryTempImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.viewer_loader_activity);

		imagePath = getIntent().getStringExtra("imagePath");
		imageId = getIntent().getStringExtra("imageId");
		// Defaults to false, so edit and delete show unless the caller marks the image as an
		// original.
		boolean isOriginal = getIntent().getBooleanExtra("isOriginal", false);
		panoramicInfoDataSource = new PanoramicInfoDataSource(this);
		// Also opened in onResume, which follows onCreate, and closed in onPause. The delete
		// handler uses it while the activity is in the foreground.
		panoramicInfoDataSource.open();

		ImageView image = new ImageView(this);
		// Decoded at full size and turned upright by the EXIF angle. It is added at index 0, so it
		// sits beneath the buttons in the layout.
		image.setImageBitmap(Utils.rotateBitmap(BitmapFactory.decodeFile(imagePath), Utils.getExifOrientationAngle(imagePath)));
		((RelativeLayout) findViewById(R.id.viewerRelativeLayout)).addView(image, 0, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// The originals button of the shared layout is hidden here, and the logo is shown instead.
		findViewById(R.id.originals_button_plan_viewer).setVisibility(View.GONE);
		findViewById(R.id.logo_image).setVisibility(View.VISIBLE);

		Button editButton = (Button) findViewById(R.id.edit_button_plan_viewer);
		// Editing and deleting are offered only for gallery items, never for originals.
		editButton.setVisibility(isOriginal ? View.GONE : View.VISIBLE);
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Named from the current milliseconds, so each edit writes to a new file in the
				// cache folder and a later edit cannot overwrite an earlier one.
				aviaryTempImagePath = getCacheDir().getPath() + File.separator + System.currentTimeMillis() + ".jpg";
				AviaryHelper.startAviary(PlanViewerActivity.this, imagePath, aviaryTempImagePath, AVIARY_RESULT_CODE);
			}
		});

		((ImageButton) findViewById(R.id.shareButton)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the share target from this task if the
				// task is reset from the launcher.
				sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sharingIntent.setType("image/*");
				// A file Uri to the image on disk. The receiving app reads the file from that
				// path.
				sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareImageSubject));
				sharingIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.shareImageSubject));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareImageText));
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareImageChooserTitle)));
			}
		});

		ImageButton trashButton = (ImageButton) findViewById(R.id.trashButton);
		trashButton.setVisibility(isOriginal ? View.GONE : View.VISIBLE);
		trashButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Themed explicitly with the Holo Light dialog style, whatever the activity's own
				// theme.
				Builder confirmDialog = new Builder(new ContextThemeWrapper(PlanViewerActivity.this, android.R.style.Theme_Holo_Light_Dialog));
				confirmDialog.setMessage(R.string.confirm_delete_message)
				.setTitle(R.string.confirm_delete_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.confirm_delete_positive_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The record is found by pictureId and deleted first. Then the whole
						// <gallery>/<imageId> folder, thumbnails included, is removed, and only
						// after both steps does the viewer close.
						panoramicInfoDataSource.deletePanoramicInfo(panoramicInfoDataSource.getPanoramicInfoForPictureId(imageId));
						Utils.deleteRecursive(new File(Constants.CYGLO_GALLERY + File.separator + imageId));
						PlanViewerActivity.this.finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
				AlertDialog dialog = confirmDialog.create();
				dialog.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled edit, another request code, or no pending temp path leaves the viewer open
		// and returns nothing.
		if (resultCode == RESULT_OK && requestCode == AVIARY_RESULT_CODE && aviaryTempImagePath != null) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("aviaryTempImagePath", aviaryTempImagePath);
			returnIntent.putExtra("imagePath", imagePath);
			returnIntent.putExtra("action", ViewerActions.ADD_PANORAMIC);
			setResult(RESULT_OK, returnIntent);
			finish();
			// Cleared after finish, so a repeated result for the same edit is ignored.
			aviaryTempImagePath = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume reopens the data source that the matching pause closed.
		panoramicInfoDataSource.open();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume: each pause closes what the resume opened.
		panoramicInfoDataSource.close();
	}
}
