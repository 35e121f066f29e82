/*
 * Drives the app from its main screen into the portrait gallery, the flat viewer and a panorama's
 * originals gallery. Each test starts from the MainActivity built in startGallery, after the base
 * class has emptied the gallery. The fixed counts therefore come from what the app records at
 * startup: 5 portraits and, judging by the 8 seen after one import, 7 panoramas. Every step is a
 * tap followed by opening the intent it recorded, so each screen depends on the tap before it
 * having started something.
 */
package com.bratatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bratatra.dao.datasource.OriginalPictureDataSource;
import com.bratatra.dao.datasource.PanoramicInfoDataSource;
import com.bratatra.dmd.LoaderActivity;
import com.bratatra.library.R;
import com.bratatra.util.Constants;
import com.bratatra.views.OriginalGalleryView;
import com.bratatra.views.PlanViewerActivity;
import com.bratatra.views.main.MainActivity;
import com.bratatra.views.main.PortraitGalleryView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Jobs of the portrait gallery, the flat viewer and a panorama's originals. */
public class PortraitJobsTest extends JobsTestBase {

    /**
     * The controller is kept so a test can pause and resume the main screen, which makes it reread
     * the database.
     */
    private ActivityController<MainActivity> gallery;
    private MainActivity main;

    @Before
    public void startGallery() {
        gallery = Robolectric.buildActivity(MainActivity.class).setup();
        main = gallery.get();
    }

    private PortraitGalleryView openPortraits() {
        tap(main, R.id.port);
        // Opens the portrait gallery from the intent the port tap recorded.
        return open(PortraitGalleryView.class, nextStarted(main));
    }

    @Test
    public void thePortraitGalleryOpensAPortraitInTheFlatViewer() {
        PortraitGalleryView portraits = openPortraits();
        GridView grid = (GridView) portraits.findViewById(R.id.gridview_portraits);
        // The 5 items are the portraits the app records at startup.
        assertEquals(5, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(portraits).getNextStartedActivityForResult().intent;
        assertEquals(PlanViewerActivity.class.getName(), intent.getComponent().getClassName());
        // Grid position 0 is expected to match the first id in the database's portrait list.
        String id = ids(false).get(0);
        assertEquals(id, intent.getStringExtra("imageId"));
        assertEquals(galleryFile(id).getPath(), intent.getStringExtra("imagePath"));
        // The default here is true, so the assertion passes only if the gallery sets the extra to
        // false.
        assertFalse(intent.getBooleanExtra("isOriginal", true));
    }

    @Test
    public void thePortraitGalleryKeepsATallPickAndHandsAWideOneToThePanoramas() throws Exception {
        PortraitGalleryView portraits = openPortraits();
        // A 200 × 300 pick is taller than it is wide, so it stays a portrait: the count goes from
        // 5 to 6 and the gallery stays open.
        importPick(portraits, R.id.import_button_portrait_gallery,
                MediaStoreProvider.pick(jpeg(new File(main.getCacheDir(), "tall.jpg"), 200, 300).getPath()));
        assertEquals(6, ids(false).size());
        assertFalse(portraits.isFinishing());

        unusablePicksAreReported(portraits, R.id.import_button_portrait_gallery);
        // None of the three unusable picks adds a portrait, so the count is still 6.
        assertEquals(6, ids(false).size());

        // A 400 × 200 pick is wider than it is tall, so the gallery hands it on to the panorama
        // screen under importImagePath and finishes.
        File wide = jpeg(new File(main.getCacheDir(), "wide.jpg"), 400, 200);
        importPick(portraits, R.id.import_button_portrait_gallery, MediaStoreProvider.pick(wide.getPath()));
        Intent toPanoramas = nextStarted(portraits);
        assertEquals(wide.getPath(), toPanoramas.getStringExtra("importImagePath"));
        assertTrue(portraits.isFinishing());
        // Opening the main screen with that intent imports the picture as a panorama: 7 + 1 = 8
        // panoramas, while the portraits stay at 6.
        open(MainActivity.class, toPanoramas);
        assertEquals(8, ids(true).size());
        assertEquals(6, ids(false).size());
    }

    @Test
    public void aPhotoFromTheCameraIsRecordedAsAPortrait() throws Exception {
        PortraitGalleryView portraits = openPortraits();
        tap(portraits, R.id.camera);
        // The photo's target is a gallery path whose parent folder is named by the new id, so the
        // id is read back from that folder name.
        Intent capture = shadowOf(portraits).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String id = new File(output.getPath()).getParentFile().getName();
        assertEquals(galleryFile(id).getPath(), output.getPath());

        jpeg(new File(output.getPath()), 300, 400); // the camera app writes the photo
        // The result carries no data, so the app must rely on the file already written at
        // EXTRA_OUTPUT.
        shadowOf(portraits).receiveResult(capture, Activity.RESULT_OK, null);

        assertEquals(6, ids(false).size());
        assertTrue(ids(false).contains(id));
        // Recording the photo also writes a thumbnail at <id>/Thumbnail/<id>.jpg.
        assertTrue(new File(Constants.CYGLO_GALLERY, id + "/Thumbnail/" + id + ".jpg").exists());
        assertEquals(6, ((GridView) portraits.findViewById(R.id.gridview_portraits)).getAdapter().getCount());
    }

    @Test
    public void theOriginalsOfAPanoramaOpenInTheFlatViewer() throws Exception {
        // The panorama and its two originals are written straight into the database and the
        // gallery folder, bypassing the shooter.
        PanoramicInfoDataSource infos = new PanoramicInfoDataSource(main);
        infos.open();
        infos.createPanoramicInfo("shot", true, 2);
        jpeg(galleryFile("shot"), 400, 200);
        OriginalPictureDataSource originals = new OriginalPictureDataSource(main);
        originals.open();
        for (String picture : new String[] { "a", "b" }) {
            originals.createOriginalPicture(picture, "shot");
            jpeg(new File(Constants.CYGLO_GALLERY, "shot/Originals/" + picture + ".jpg"), 60, 80);
            jpeg(new File(Constants.CYGLO_GALLERY, "shot/Originals/Thumbnail/" + picture + ".jpg"), 30, 40);
        }
        // Pausing and resuming makes the list reread the database; the new panorama is then
        // expected at position 0.
        gallery.pause().resume();
        ((ListView) main.findViewById(R.id.thumbnail_list)).performItemClick(null, 0, 0);
        // The panorama list opens LoaderActivity for a result, so its intent is taken from the
        // for-result record.
        LoaderActivity loader = open(LoaderActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);

        tap(loader, R.id.originals_button_plan_viewer);
        OriginalGalleryView originalGallery = open(OriginalGalleryView.class, nextStarted(loader));
        GridView grid = (GridView) originalGallery.findViewById(R.id.gridview_originals);
        assertEquals(2, grid.getAdapter().getCount());
        // Grid children exist only after a layout pass; without measure and layout, getChildAt(0)
        // would be null. The 360 × 640 size matches the configured screen at mdpi.
        grid.measure(360, 640);
        grid.layout(0, 0, 360, 640);
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.list_item_image)).getDrawable());

        // Position 1 is "b", the second original created above, so the viewer gets b.jpg's path.
        grid.performItemClick(null, 1, 1);
        Intent intent = nextStarted(originalGallery);
        assertEquals(new File(Constants.CYGLO_GALLERY, "shot/Originals/b.jpg").getPath(), intent.getStringExtra("imagePath"));
        PlanViewerActivity viewer = open(PlanViewerActivity.class, intent);
        // An original opens read-only: edit and trash are hidden, while share stays visible.
        assertEquals(View.GONE, viewer.findViewById(R.id.edit_button_plan_viewer).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.trashButton).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.shareButton).getVisibility());
    }

    @Test
    public void theFlatViewerShowsAPortraitAndItsTrashDeletesIt() {
        PortraitGalleryView portraits = openPortraits();
        ((GridView) portraits.findViewById(R.id.gridview_portraits)).performItemClick(null, 0, 0);
        PlanViewerActivity viewer = open(PlanViewerActivity.class, shadowOf(portraits).getNextStartedActivityForResult().intent);
        String id = viewer.getIntent().getStringExtra("imageId");

        // Takes the first ImageView found under the viewer's layout, the one holding the picture.
        ImageView image = find(viewer.findViewById(R.id.viewerRelativeLayout), ImageView.class).get(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        Bitmap portrait = BitmapFactory.decodeFile(galleryFile(id).getPath());
        // The bitmap is shown at the file's own size, with neither dimension scaled.
        assertEquals(portrait.getWidth(), shown.getWidth());
        assertEquals(portrait.getHeight(), shown.getHeight());
        // For a portrait the viewer is the other way round: there are no originals to open, and
        // editing is offered.
        assertEquals(View.GONE, viewer.findViewById(R.id.originals_button_plan_viewer).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.edit_button_plan_viewer).getVisibility());

        tap(viewer, R.id.trashButton);
        // Trash only acts after confirmation, then finishes the viewer and removes both the
        // database row and the picture's folder.
        confirm();
        assertTrue(viewer.isFinishing());
        assertFalse(ids(false).contains(id));
        assertFalse(new File(Constants.CYGLO_GALLERY, id).exists());
    }
}
