/*
 * Shows the panorama gallery as a list of thumbnails, one for each panorama id held by the
 * panoramic info data source. Images can be added to it from several sources: bundled samples when
 * the sample flag asks for them, a path passed in the launch intent, an image from the picker, an
 * edited image returned by the viewer, and a pending capture saved on resume. Each add writes
 * gallery/id/id.jpg, records the id in the data source, builds thumbnails through ImageManager and
 * refreshes the adapter. The two data sources are opened in onCreate and onResume and closed in
 * onPause, so database calls made between a pause and the next resume need their own open.
 */
package com.bratatra.views.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.bratatra.BratatraApp;
import com.bratatra.adapters.ThumbnailAdapter;
import com.bratatra.dao.datasource.OriginalPictureDataSource;
import com.bratatra.dao.datasource.PanoramicInfoDataSource;
import com.bratatra.dmd.LoaderActivity;
import com.bratatra.library.R;
import com.bratatra.util.AviaryHelper;
import com.bratatra.util.Constants;
import com.bratatra.util.Globals;
import com.bratatra.util.ImageManager;
import com.bratatra.util.ImagePickHelper;
import com.bratatra.util.Utils;
import com.bratatra.util.ViewerActions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class MainActivity extends AbstractMainView {

    /**
     * Request code for the image picker. onActivityResult branches on it, so it must stay
     * different from VIEWER_RESULT_CODE.
     */
    private final int IMPORT_RESULT_CODE = 0;

    /**
     * Request code for LoaderActivity. A result under it may carry an edited image, which is added
     * as a new panorama.
     */
    private final int VIEWER_RESULT_CODE = 1;

    private ListView listView;

    private ThumbnailAdapter thumbAdapter;

    private PanoramicInfoDataSource panoramicInfoDataSource;

    private OriginalPictureDataSource originalPictureInfoDataSource;

    /**
     * Built in onCreate from both data sources. It saves captures, measures picked images and
     * writes thumbnails.
     */
    private ImageManager imageManager;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate runs, so whatever the parent does in its
        // onCreate already sees this layout.
        setContentView(R.layout.main_activity);
        super.onCreate(savedInstanceState);

        // Open the panorama/portrait info data source
        panoramicInfoDataSource = new PanoramicInfoDataSource(this);
        panoramicInfoDataSource.open();

        // Open the original pictures data source
        originalPictureInfoDataSource = new OriginalPictureDataSource(this);
        originalPictureInfoDataSource.open();

        // ImageManager gets these same data source objects, so it works on whatever connection
        // state this activity's lifecycle leaves them in.
        imageManager = new ImageManager(originalPictureInfoDataSource, panoramicInfoDataSource, this);

        listView = (ListView) findViewById(R.id.thumbnail_list);

        // restore the id of the image being captured from a previous saved state
        if (savedInstanceState != null && savedInstanceState.containsKey("currentImageId")) {
            // currentImageId is inherited. onResume uses it together with Globals.mPanoramaPath to
            // save a pending capture after the activity is recreated.
            currentImageId = savedInstanceState.getString("currentImageId");
        }

        // Import Button Action
        final ImageButton importButton = (ImageButton) findViewById(R.id.import_button_main_view);
        importButton.setVisibility(View.VISIBLE);
        importButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The chosen image comes back through onActivityResult under IMPORT_RESULT_CODE.
                ImagePickHelper.openImagePicker(MainActivity.this, IMPORT_RESULT_CODE);

            }
        });

        List<String> list = panoramicInfoDataSource.getAllPanoramaIds();
        thumbAdapter = new ThumbnailAdapter(MainActivity.this, list);
        listView.setAdapter(thumbAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Launching new Activity on selecting single List Item
                Log.w(TAG, "Item " + position + " clicked");
                // The ids are read again on each click. The click position is taken to match their
                // order as last given to the adapter by updateList.
                List<String> panoIds = panoramicInfoDataSource.getAllPanoramaIds();

                // The path follows the layout that addPanorama writes: id 3, for example, gives
                // gallery/3/3.jpg.
                String path = Constants.CYGLO_GALLERY + File.separator + panoIds.get(position) + File.separator
                        + panoIds.get(position) + ".jpg";
                Log.w(TAG, "path: " + path);

                Intent i = new Intent(MainActivity.this, LoaderActivity.class);
                i.putExtra(LoaderActivity.IMAGE_PATH_EXTRA, path);
                i.putExtra("imageId", panoIds.get(position));
                // This looks up the panoramic info for the id only to print its originals count
                // before the viewer starts.
                System.out.println("nb originals = "
                        + panoramicInfoDataSource.getPanoramicInfoForPictureId(panoIds.get(position))
                                .getOriginalCount());
                // The viewer is started for a result, so an ADD_PANORAMIC action it returns is
                // handled in onActivityResult.
                startActivityForResult(i, VIEWER_RESULT_CODE);
            }

        });

        SharedPreferences settings = getSharedPreferences(BratatraApp.PREFS_NAME, MODE_PRIVATE);
        // With -1 as the default, a fresh install reads as never set and gets the samples.
        int firstTime = settings.getInt("firstTime", -1);
        // 1 = samples requested again, -1 = never set
        if (firstTime == 1 || firstTime == -1) {
            SharedPreferences.Editor editor = settings.edit();
            // The flag is stored as 0 before the samples load, so later launches skip them until
            // the settings screen stores 1 again.
            editor.putInt("firstTime", 0);
            editor.commit();

            Log.w(TAG, "First Time is set to True Reloading Sample Galleries");
            // add picture to the gallery
            loadSampleGallery();
        }

        // check if an image path to import was passed in the intent
        if (getIntent().getStringExtra(IMPORT_IMAGE_PATH) != null
                && !getIntent().getStringExtra(IMPORT_IMAGE_PATH).equals("")) {
            // show the file that was imported in the gallery
            String picturePath = getIntent().getStringExtra(IMPORT_IMAGE_PATH);
            if (picturePath != null && !picturePath.equals("")) {
                // The import gets a timestamp id and is copied rather than renamed, so the source
                // file stays where it was.
                addPanorama(String.valueOf(System.currentTimeMillis()), picturePath, true);
                // The extra is blanked after the import, so a recreated activity holding the same
                // intent does not import the file a second time.
                getIntent().putExtra(IMPORT_IMAGE_PATH, "");
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        // Both sources are reopened here because onPause closes them.
        panoramicInfoDataSource.open();
        originalPictureInfoDataSource.open();

        // A capture counts as pending only when both the global panorama path and currentImageId
        // are set. It is saved before the list refresh below, so it appears at once.
        if (Globals.mPanoramaPath != null && currentImageId != null) {
            savePhoto();
        }

        // Reloads the ids from the database, so additions made while paused show up in the list.
        thumbAdapter.updateList(panoramicInfoDataSource.getAllPanoramaIds());

        super.onResume();
    }

    @Override
    protected void onPause() {

        // Both sources are closed on every pause. Code that runs before the next onResume, such as
        // addPanorama, has to reopen the panorama source itself.
        panoramicInfoDataSource.close();
        originalPictureInfoDataSource.close();

        super.onPause();
    }

    /*****************************************************************************************************************
     * CAMERA LISTENERS
     ****************************************************************************************************************/

    /**
     * Invoked when the pano from the camera is saved; adds it to the gallery
     * with its count of original pictures.
     */
    private void savePhoto() {
        // A null result skips the add. Otherwise index 0 holds the saved path and index 1 holds
        // the originals count as text.
        String[] resultData = imageManager.savePhoto(currentImageId);
        if (resultData != null) {
            String savedImagePath = resultData[0];
            // Integer.valueOf throws NumberFormatException if index 1 is not a decimal integer.
            Integer originalsCount = Integer.valueOf(resultData[1]);
            System.out.println("originals count = " + originalsCount);
            // updates screen if add on gallery
            addPanorama(currentImageId, savedImagePath, originalsCount, false);
        }

    }

    /**
     * When the first time the app is used this functions execute to put sample
     * images
     */
    private void loadSampleGallery() {

        // Ids 1 to 7 are panoramas and ids 8 to 12 are portraits. Because the ids are fixed, a
        // reload writes to the same folders and files again.
        addPanorama("1", getResources(), R.drawable.atlanta);
        addPanorama("2", getResources(), R.drawable.australia);
        addPanorama("3", getResources(), R.drawable.chevreuil);
        addPanorama("4", getResources(), R.drawable.lisbonne);
        addPanorama("5", getResources(), R.drawable.london);
        addPanorama("6", getResources(), R.drawable.mexico);
        addPanorama("7", getResources(), R.drawable.paris);
        addPortrait("8", getResources(), R.drawable.portrait_1);
        addPortrait("9", getResources(), R.drawable.portrait_2);
        addPortrait("10", getResources(), R.drawable.portrait_3);
        addPortrait("11", getResources(), R.drawable.portrait_4);
        addPortrait("12", getResources(), R.drawable.portrait_5);

    }

    /**
     * Delegates with an originals count of 0. This overload is used for imports.
     */
    public void addPanorama(String id, String pathName, boolean copy) {
        addPanorama(id, pathName, 0, copy);
    }

    /**
     * Places the image at gallery/id/id.jpg by copying it, or, when copy is false, by renaming it,
     * so the source path is gone afterwards. The database record, thumbnails and list refresh
     * happen only when the copy or rename succeeded. A failed rename returns quietly, while an
     * exception shows a long error toast.
     */
    public void addPanorama(String id, String pathName, int originalCount, boolean copy) {
        File root = new File(Constants.CYGLO_GALLERY + File.separator + id);
        // The result of mkdirs is not checked. A missing folder shows up later as a failed copy or
        // rename.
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
                // The source is opened here because this can run from onActivityResult while it is
                // still closed from onPause. It is closed again after the refresh, and onResume
                // reopens it.
                panoramicInfoDataSource.open();
                panoramicInfoDataSource.createPanoramicInfo(id, true, originalCount);
                imageManager.generateThumbnails(id, file.getAbsolutePath(), false);
                thumbAdapter.updateList(panoramicInfoDataSource.getAllPanoramaIds());
                panoramicInfoDataSource.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.selectedImageError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a panorama from a raw resource to the gallery.
     */
    public void addPanorama(String id, Resources res, int resId) {
        // Delegates with an originals count of 0. This overload is used for the bundled samples.
        addPanorama(id, res, resId, 0);
    }

    /**
     * Streams the raw resource into gallery/id/id.jpg in 1024-byte chunks, then records it as a
     * panorama and builds thumbnails from the resource rather than from the written file. Unlike
     * the path overload, it neither opens nor closes the data source, so the source must already
     * be open, as it is during onCreate.
     */
    public void addPanorama(String id, Resources res, int resId, int originalCount) {
        File root = new File(Constants.CYGLO_GALLERY + File.separator + id);
        root.mkdirs();
        try {
            try {

                File f = new File(root, id + ".jpg");

                try (InputStream inputStream = res.openRawResource(resId);
                        OutputStream out = new FileOutputStream(f)) {
                    byte buf[] = new byte[1024];
                    int len;
                    // read returns -1 at the end of the stream. The test for a positive count also
                    // stops the loop on a zero-length read.
                    while ((len = inputStream.read(buf)) > 0)
                        out.write(buf, 0, len);
                }
            } catch (IOException e) {
                // A failed copy records nothing.
                e.printStackTrace();
                // Any partly written file is left on disk.
                return;
            }
            panoramicInfoDataSource.createPanoramicInfo(id, true, originalCount);
            imageManager.generateThumbnails(id, res, resId, false);

            thumbAdapter.updateList(panoramicInfoDataSource.getAllPanoramaIds());

        } catch (FileNotFoundException e) {
            // Every IOException from the copy is taken by the inner catch, so this catch only sees
            // a FileNotFoundException from the record, thumbnail or refresh steps.
            e.printStackTrace();
        }

    }

    /**
     * Copies the resource the same way as the resource panorama overload, but records the id with
     * the flag false and 0 originals and builds portrait thumbnails. It does not refresh
     * thumbAdapter, which here lists only panorama ids. Any exception after the copy shows a short
     * error toast.
     */
    public void addPortrait(String id, Resources res, int resId) {
        File root = new File(Constants.CYGLO_GALLERY + File.separator + id);
        root.mkdirs();
        try {
            try {

                File f = new File(root, id + ".jpg");

                try (InputStream inputStream = res.openRawResource(resId);
                        OutputStream out = new FileOutputStream(f)) {
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) > 0)
                        out.write(buf, 0, len);
                }
            } catch (IOException e) {
                // A failed copy records nothing.
                e.printStackTrace();
                return;
            }
            panoramicInfoDataSource.createPanoramicInfo(id, false, 0);
            imageManager.generatePortraitThumbnails(res, resId, id, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.selectedImageError), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored for every request code.
        if (resultCode == RESULT_OK) {
         
            // Results arrive before onResume, so the source may still be closed from onPause.
            if(!panoramicInfoDataSource.isOpen()){
                panoramicInfoDataSource.open();
            }
            if (requestCode == VIEWER_RESULT_CODE) {
                if (data != null) {
                    // The viewer returns the action as an extra. Only ADD_PANORAMIC is handled.
                    ViewerActions action = (ViewerActions) data.getExtras().get("action");
                    if (action.equals(ViewerActions.ADD_PANORAMIC)) {

                        String aviaryTempImagePath = data.getStringExtra("aviaryTempImagePath");
                        if (aviaryTempImagePath != null) {
                            // A single timestamp T names both the new panorama and its temporary
                            // high-resolution file, gallery/T_temp.jpg.
                            String id = String.valueOf(System.currentTimeMillis());
                            String aviaryTempImagePathHiRes = Constants.CYGLO_GALLERY + File.separator + id + "_temp.jpg";
                            int orientation = data.getIntExtra("imageOrientation", 0);
                            // The helper writes a high-resolution version of the viewer's
                            // imagePath to the temporary path, using the orientation extra, which
                            // defaults to 0.
                            AviaryHelper.processHiResAviaryImage(this, data.getStringExtra("imagePath"),
                                    aviaryTempImagePathHiRes, orientation);
                            // The add uses copy false, so the temporary file is renamed into the
                            // gallery. The delete further down then only finds it if the rename
                            // failed.
                            addPanorama(id, aviaryTempImagePathHiRes, false);
                            // The low-resolution temporary image from the viewer is deleted
                            // whether or not the add succeeded.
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
            } else if (requestCode == IMPORT_RESULT_CODE) {
                // import resulting intent
                Uri selectedImage = data.getData();
                // Asks the content resolver for the _data column, whose value is used as the file
                // path of the picked image.
                String[] filePathColumn = { "_data" };

                Cursor cursor = null;
                try {
                    // The whole lookup sits in one try, so an unresolvable URI or an empty cursor
                    // ends in the error toast, with the cursor closed.
                    cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    if (picturePath != null && !picturePath.equals("")) {
                        
                        Point imageSize = imageManager.getImageSize(picturePath);

                        // This uses integer division: 3000 by 1000 gives 3 and counts as a
                        // panorama, while 1500 by 1000 gives 1 and goes to the portrait gallery.
                        // Anything narrower than twice its height is therefore treated as a
                        // portrait.
                        if (imageSize.x / imageSize.y > 1) {
                            // show the file that was imported
                            addPanorama(String.valueOf(System.currentTimeMillis()), picturePath, true);
                        }
                        // portraits go to the portrait gallery - panoramas stay here
                        else {
                            // Pano/Portrait Buttons Action
                            portraitButton.setImageResource(R.drawable.portrait_selected);
                            // The portrait gallery imports the path from IMPORT_IMAGE_PATH in its
                            // own onCreate, and this activity finishes.
                            Intent portraitIntent = new Intent(this, PortraitGalleryView.class);
                            portraitIntent.putExtra(IMPORT_IMAGE_PATH, picturePath);
                            startActivity(portraitIntent);
                            this.finish();
                        }
                    }
                } catch (Exception e) {
                    if (cursor != null)
                        cursor.close();
                    Toast.makeText(this, getResources().getString(R.string.selectedImageError), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

}
