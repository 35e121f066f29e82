/*
 * Reads the originals of one panorama from the data source once in onCreate and closes it straight
 * away, then shows them in a grid through OriginalThumbnailAdapter. A tap builds that original's
 * file path and starts PlanViewerActivity with isOriginal set, which hides editing and deleting
 * there. Nothing is reloaded when the activity resumes.
 */
package com.bratatra.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bratatra.adapters.OriginalThumbnailAdapter;
import com.bratatra.dao.OriginalPicture;
import com.bratatra.dao.datasource.OriginalPictureDataSource;
import com.bratatra.library.R;
import com.bratatra.util.Constants;

import java.io.File;
import java.util.List;

/**
 * The originals shot for the panorama named by the "panoramicId" extra; a tap opens one in the
 * flat viewer.
 */
public class OriginalGalleryView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.original_gallery_view);

		// Null when the extra is missing. The value goes into both the query and the file path as
		// is.
		final String panoramicId = getIntent().getStringExtra("panoramicId");
		OriginalPictureDataSource originalPictureDataSource = new OriginalPictureDataSource(this);
		originalPictureDataSource.open();
		final List<OriginalPicture> originals = originalPictureDataSource.getOriginalPicturesForPanoramicInfo(panoramicId);
		// The same list backs the adapter and the click handler, so a grid position maps to the
		// same OriginalPicture in both.
		originalPictureDataSource.close();

		GridView gridview = (GridView) findViewById(R.id.gridview_originals);
		gridview.setAdapter(new OriginalThumbnailAdapter(this, originals));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String pictureId = originals.get(position).getPictureId();
				Intent i = new Intent(OriginalGalleryView.this, PlanViewerActivity.class);
				// The path follows the layout used by savePhoto:
				// <gallery>/<panoramicId>/<Originals folder>/<pictureId>.jpg.
				i.putExtra("imagePath", Constants.CYGLO_GALLERY + File.separator + panoramicId + File.separator
						+ Constants.ORIGINAL_FOLDER + File.separator + pictureId + ".jpg");
				i.putExtra("imageId", pictureId);
				i.putExtra("isOriginal", true);
				startActivity(i);
			}
		});
	}
}
