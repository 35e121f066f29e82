/*
 * Shows the portrait gallery as a grid of thumbnails for the portrait ids kept by the panoramic
 * info data source, and opens PlanViewerActivity for a tapped item. Portraits arrive from a path
 * in the launch intent, from the image picker, from the native camera, or as an edited image
 * returned by the viewer. Each is moved or copied to gallery/id/id.jpg, recorded with the panorama
 * flag false and given portrait thumbnails. A picked image at least twice as wide as it is tall is
 * handed to MainActivity instead. The data source is opened in onCreate and onResume and closed in
 * onPause.
 */
package com.bratatra.views.main;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bratatra.adapters.ThumbnailAdapter;
import com.bratatra.dao.datasource.PanoramicInfoDataSource;
import com.bratatra.library.R;
import com.bratatra.util.AviaryHelper;
import com.bratatra.util.Constants;
import com.bratatra.util.ImageManager;
import com.bratatra.util.ImagePickHelper;
import com.bratatra.util.Utils;
import com.bratatra.util.ViewEnum;
import com.bratatra.util.ViewerActions;
import com.bratatra.views.PlanViewerActivity;

import java.io.File;
import java.util.List;

public class PortraitGalleryView extends AbstractMainView {
    /**
     * onActivityResult tests the viewer code first, then NATIVE_CAMERA_RESULT_CODE, then this one,
     * so a shared value would be taken by the earlier branch.
     */
    private final int IMPORT_RESULT_CODE = 0;

    private final int VIEWER_RESULT_CODE = 1;

    private ThumbnailAdapter thumbAdapter;

    private PanoramicInfoDataSource panoramicInfoDataSource;

    private ImageManager imageManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.portrait_gallery_view);
        super.onCreate(savedInstanceState);

        panoramicInfoDataSource = new PanoramicInfoDataSource(this);
        panoramicInfoDataSource.open();

        // No original-picture source is passed. This view only calls the portrait thumbnail and
        // image size methods on ImageManager.
        imageManager = new ImageManager(null, panoramicInfoDataSource, this);

        // restore the id of the image being captured from a previous saved state
        if (savedInstanceState != null && savedInstanceState.containsKey("currentImageId")) {
            currentImageId = savedInstanceState.getString("currentImageId");
        }

        final ImageButton importButton = (ImageButton) findViewById(R.id.import_button_portrait_gallery);
        importButton.setVisibility(View.VISIBLE);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImagePickHelper.openImagePicker(PortraitGalleryView.this, IMPORT_RESULT_CODE);

            }
        });

        GridView gridview = (GridView) findViewById(R.id.gridview_portraits);

        List<String> list = panoramicInfoDataSource.getAllPortraitIds();
        thumbAdapter = new ThumbnailAdapter(PortraitGalleryView.this, list);
        gridview.setAdapter(thumbAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The portrait ids are read again on each tap. The tap position is taken to match
                // their order as last given to the adapter.
                List<String> portraits = panoramicInfoDataSource.getAllPortraitIds();

                String pictureId = portraits.get(position);
                String path = Constants.CYGLO_GALLERY + File.separator + pictureId + File.separator + pictureId
                        + ".jpg";

                // Launching new Activity on selecting single List Item
                Intent i = new Intent(PortraitGalleryView.this, PlanViewerActivity.class);
                i.putExtra("imagePath", path);
                i.putExtra("imageId", pictureId);
                i.putExtra("isOriginal", false);
                // A RESULT_OK reply carrying ADD_PANORAMIC adds the edited image as a new portrait
                // in onActivityResult.
                startActivityForResult(i, VIEWER_RESULT_CODE);
            }
        });
        // check if an image path to import was passed in the intent
        if (getIntent().getStringExtra(IMPORT_IMAGE_PATH) != null
                && !getIntent().getStringExtra(IMPORT_IMAGE_PATH).equals("")) {
            // show the file that was imported in the gallery
            String picturePath = getIntent().getStringExtra(IMPORT_IMAGE_PATH);
            if (picturePath != null && !picturePath.equals("")) {
                // The image gets a timestamp id and is copied, so the file passed in by
                // MainActivity stays where it was.
                addPortrait(String.valueOf(System.currentTimeMillis()), picturePath, true);
                // Blanking the extra keeps a recreated activity from importing the same file
                // again.
                getIntent().putExtra(IMPORT_IMAGE_PATH, "");
            }
        }
        if (getIntent().getBooleanExtra(OPEN_NATIVE_CAMERA_PHOTO, false)) {
            // The flag is cleared before the camera opens, so a recreated activity does not open
            // it a second time.
            getIntent().putExtra(OPEN_NATIVE_CAMERA_PHOTO, false);
            openCamera(ViewEnum.PORTRAIT_GALLERY);
        }

    }

    @Override
    protected void onResume() {
        // The source is reopened because onPause closes it, and then the grid is reloaded from the
        // database.
        panoramicInfoDataSource.open();
        thumbAdapter.updateList(panoramicInfoDataSource.getAllPortraitIds());
        super.onResume();
    }

    protected void onPause() {
        panoramicInfoDataSource.close();
        super.onPause();
    }

    /**
     * add the photo taken by the camera to the portrait gallery
     */
    private void savePhoto() {
        // The capture is expected at gallery/id/id.jpg already. If that file exists, it is added
        // in place with copy false. currentImageId is cleared even when the file is missing, so a
        // later result cannot add it twice.
        if (currentImageId != null) {
            File imageFile = new File(Constants.CYGLO_GALLERY + File.separator + currentImageId + File.separator
                    + currentImageId + ".jpg");
            if (imageFile.exists()) {
                addPortrait(currentImageId, imageFile.getAbsolutePath(), false);
            }
            currentImageId = null;
        }
    }

    /**
     * Moves the image (copy false) or copies it to gallery/id/id.jpg. It then records the image as
     * a non-panorama with 0 originals, builds portrait thumbnails from the written file and
     * refreshes the grid. A failed rename skips all of that quietly, and an exception shows a
     * short error toast. Unlike the panorama version, this method does not open the data source,
     * so the source must already be open.
     */
    public void addPortrait(String id, String pathName, boolean copy) {
        File root = new File(Constants.CYGLO_GALLERY + File.separator + id);
        root.mkdirs();
        boolean error = false;
        File file = new File(root, id + ".jpg");
        try {
            File tempImage = new File(pathName);
            if (copy) {
                Utils.copy(tempImage, file);
            } else {
                error = !tempImage.renameTo(file);
            }
            if (!error) {
                panoramicInfoDataSource.createPanoramicInfo(id, false, 0);
                imageManager.generatePortraitThumbnails(file.getAbsolutePath(), id, 0);
                thumbAdapter.updateList(panoramicInfoDataSource.getAllPortraitIds());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.selectedImageError), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            // Results arrive before onResume, so the source may still be closed from onPause.
            if (!panoramicInfoDataSource.isOpen()) {
                panoramicInfoDataSource.open();
            }

            if (requestCode == VIEWER_RESULT_CODE) {
                if (data != null) {
                    ViewerActions action = (ViewerActions) data.getExtras().get("action");
                    if (action.equals(ViewerActions.ADD_PANORAMIC)) {

                        String aviaryTempImagePath = data.getStringExtra("aviaryTempImagePath");
                        if (aviaryTempImagePath != null) {
                            String id = String.valueOf(System.currentTimeMillis());
                            // The temporary high-resolution file sits directly in the gallery
                            // root. Its orientation is fixed at 0 here, while the panorama gallery
                            // passes the orientation extra.
                            String aviaryTempImagePathHiRes = Constants.CYGLO_GALLERY + File.separator + id + "_temp.jpg";
                            AviaryHelper.processHiResAviaryImage(this, data.getStringExtra("imagePath"),
                                    aviaryTempImagePathHiRes, 0);
                            // Because copy is false, a successful add renames the temporary file
                            // away. The deletes below remove the low-resolution file and any
                            // leftover high-resolution one.
                            addPortrait(String.valueOf(System.currentTimeMillis()), aviaryTempImagePathHiRes, false);
                            File tempImage = new File(aviaryTempImagePath);
                            if (tempImage.exists()) {
                                tempImage.delete();
                            }
                            tempImage = new File(aviaryTempImagePathHiRes);
                            if (tempImage.exists()) {
                                tempImage.delete();
                            }
                        }
                    }
                }
            } else if (requestCode == NATIVE_CAMERA_RESULT_CODE) {
                // Camera 
                savePhoto();
            } else if (requestCode == IMPORT_RESULT_CODE) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { "_data" };

                // Asks for the _data column, whose value is used as the picked image's file path.
                // The cursor is closed in both branches below.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // A null or empty cursor, or one without the path column, means the URI could not
                // be resolved, and the error toast is shown.
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    if (picturePath != null && !picturePath.equals("")) {
                        Point imageSize = imageManager.getImageSize(picturePath);

                        try {
                            // This uses integer division: 900 by 1200 gives 0 and 1500 by 1000
                            // gives 1, so both are portraits. 2400 by 1000 gives 2, so that image
                            // goes to MainActivity. An exception in this check or in the hand-off
                            // shows the error toast.
                            if (imageSize.x / imageSize.y <= 1) {

                                // show the file that was imported
                                addPortrait(String.valueOf(System.currentTimeMillis()), picturePath, true);
                            } else {

                                // a panorama was imported: show it in the panorama gallery instead
                                panoButton.setImageResource(R.drawable.pano_selected);
                                // MainActivity imports the path from IMPORT_IMAGE_PATH during its
                                // onCreate, and this view finishes.
                                Intent panoIntent = new Intent(this, MainActivity.class);
                                panoIntent.putExtra(IMPORT_IMAGE_PATH, picturePath);
                                startActivity(panoIntent);
                                this.finish();
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, getResources().getString(R.string.selectedImageError), Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }
                } else {
                    if (cursor != null)
                        cursor.close();
                    Toast.makeText(this, getResources().getString(R.string.selectedImageError), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
}
