/*
 * Robolectric tests that drive the gallery screens as a user would and check the results on disk,
 * in the databases and in the started intents. startGallery sets the fields that the helpers and
 * tests read. Counts start from the first-launch samples: 7 ids on the ids(true) side and 5 on the
 * ids(false) side. Activities started for a result are opened from their intents, and results are
 * fed back with receiveResult to continue a flow.
 */
package com.bratatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.aviary.android.feather.FeatherActivity;
import com.bratatra.dao.datasource.OriginalPictureDataSource;
import com.bratatra.dao.datasource.PanoramicInfoDataSource;
import com.bratatra.dmd.LoaderActivity;
import com.bratatra.library.R;
import com.bratatra.util.Constants;
import com.bratatra.util.ViewerActions;
import com.bratatra.views.PlanViewerActivity;
import com.bratatra.views.main.HeartView;
import com.bratatra.views.main.MainActivity;
import com.bratatra.views.main.PortraitGalleryView;
import com.welletor.dmd_lib.ViewerGLView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs of the panorama gallery and its 360° viewer. */
public class GalleryJobsTest extends JobsTestBase {

    private ActivityController<MainActivity> gallery;
    private MainActivity main;

    /**
     * setup() takes the activity through create, start and resume, so the views are laid out when
     * the method returns.
     */
    private MainActivity startGallery() {
        gallery = Robolectric.buildActivity(MainActivity.class).setup();
        main = gallery.get();
        return main;
    }

    /**
     * Clicking a list row starts LoaderActivity for a result; its intent is taken from the shadow
     * and opened.
     */
    private LoaderActivity openPanorama(int position) {
        ((ListView) main.findViewById(R.id.thumbnail_list)).performItemClick(null, position, position);
        return open(LoaderActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
    }

    @Test
    public void theFirstLaunchCopiesTheSamplesAndListsThePanoramas() {
        startGallery();

        // The list shows only the ids(true) side, which is why it has 7 rows and not 12.
        assertEquals(7, ((ListView) main.findViewById(R.id.thumbnail_list)).getAdapter().getCount());
        assertEquals(new HashSet<String>(Arrays.asList("1", "2", "3", "4", "5", "6", "7")), new HashSet<String>(ids(true)));
        assertEquals(new HashSet<String>(Arrays.asList("8", "9", "10", "11", "12")), new HashSet<String>(ids(false)));
        // Every one of the 12 sample ids gets both a gallery image and a thumbnail under its own
        // folder.
        for (int id = 1; id <= 12; id++) {
            assertTrue(galleryFile("" + id).exists());
            assertTrue(new File(Constants.CYGLO_GALLERY, id + "/Thumbnail/" + id + ".jpg").exists());
        }
        // The -1 default would reveal a missing key, so this proves the first-run flag was written
        // as 0.
        assertEquals(0, main.getSharedPreferences("BratatraPrefsFile", 0).getInt("firstTime", -1));
    }

    @Test
    public void aPanoramaOpensIn360AndATapTogglesTheBars() throws Exception {
        startGallery();
        LoaderActivity loader = openPanorama(0);
        assertEquals(ids(true).get(0), loader.getIntent().getStringExtra("imageId"));
        assertEquals(View.GONE, loader.findViewById(R.id.originals_button_plan_viewer).getVisibility());
        assertEquals(View.VISIBLE, loader.findViewById(R.id.logo_image).getVisibility());

        View view = find(loader.findViewById(R.id.viewerRelativeLayout), ViewerGLView.class).get(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, form a tap; idling the looper for 500 ms
        // lets any delayed reaction to it run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, loader.findViewById(R.id.top_bar_wrapper).getVisibility());
        assertEquals(View.GONE, loader.findViewById(R.id.bottomBarRoot).getVisibility());
        loader.toggleMenuVisibility();
        assertEquals(View.VISIBLE, loader.findViewById(R.id.bottomBarRoot).getVisibility());

        // A panorama shot with originals offers them.
        PanoramicInfoDataSource infos = new PanoramicInfoDataSource(main);
        infos.open();
        infos.createPanoramicInfo("shot", true, 2);
        jpeg(galleryFile("shot"), 400, 200);
        gallery.pause().resume();
        LoaderActivity withOriginals = openPanorama(0);
        assertEquals("shot", withOriginals.getIntent().getStringExtra("imageId"));
        assertEquals(View.VISIBLE, withOriginals.findViewById(R.id.originals_button_plan_viewer).getVisibility());
        assertEquals(View.GONE, withOriginals.findViewById(R.id.logo_image).getVisibility());
    }

    @Test
    public void deletingAPanoramaRemovesItsRecordsAndFolder() {
        startGallery();
        String id = ids(true).get(0);
        OriginalPictureDataSource originals = new OriginalPictureDataSource(main);
        originals.open();
        // Two originals are linked to the panorama so that the test can check they are removed
        // with it.
        originals.createOriginalPicture("a", id);
        originals.createOriginalPicture("b", id);

        LoaderActivity loader = openPanorama(0);
        tap(loader, R.id.trashButton);
        confirm();

        assertTrue(loader.isFinishing());
        assertFalse(new File(Constants.CYGLO_GALLERY, id).exists());
        assertFalse(ids(true).contains(id));
        originals.open();
        assertTrue(originals.getOriginalPicturesForPanoramicInfo(id).isEmpty());
        gallery.pause().resume();
        // One of the 7 sample rows is gone.
        assertEquals(6, ((ListView) main.findViewById(R.id.thumbnail_list)).getAdapter().getCount());
    }

    @Test
    public void aPanoramaOrAPortraitIsSharedAsItsImageFile() {
        startGallery();
        LoaderActivity loader = openPanorama(0);
        tap(loader, R.id.shareButton);
        // Sharing goes through a chooser that wraps the SEND intent carrying the gallery image as
        // a file Uri.
        Intent chooser = nextStarted(loader);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(galleryFile(ids(true).get(0))), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The same check on the portrait side: the first grid item opens PlanViewerActivity, whose
        // share also sends the image file.
        tap(main, R.id.port);
        PortraitGalleryView portraits = open(PortraitGalleryView.class, nextStarted(main));
        ((GridView) portraits.findViewById(R.id.gridview_portraits)).performItemClick(null, 0, 0);
        PlanViewerActivity viewer = open(PlanViewerActivity.class,
                shadowOf(portraits).getNextStartedActivityForResult().intent);
        tap(viewer, R.id.shareButton);
        send = nextStarted(viewer).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(galleryFile(ids(false).get(0))), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Plays the user in the editor that the viewer started: Mirror, then Done. */
    private static Intent edit(Activity viewer) {
        // Peeks rather than takes the next started activity, so the intent stays queued.
        tap(viewer, R.id.edit_button_plan_viewer);
        Intent editorIntent = shadowOf(viewer).peekNextStartedActivityForResult().intent;
        assertEquals(FeatherActivity.class.getName(), editorIntent.getComponent().getClassName());
        FeatherActivity editor = open(FeatherActivity.class, editorIntent);
        // Clicking every button in the editor's view tree plays Mirror and then Done.
        for (Button button : find(editor.getWindow().getDecorView(), Button.class))
            button.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Passing the editor's result back to the viewer must finish it with an ADD_PANORAMIC
        // result, which callers hand on to the screen that opened the viewer.
        shadowOf(viewer).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(viewer.isFinishing());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(ViewerActions.ADD_PANORAMIC, result.getSerializableExtra("action"));
        return result;
    }

    @Test
    public void anEditedPanoramaOrPortraitIsAddedAsTheMirrorOfItsSource() throws Exception {
        startGallery();
        importPick(main, R.id.import_button_main_view,
                MediaStoreProvider.pick(jpeg(new File(main.getCacheDir(), "wide.jpg"), 400, 200).getPath()));
        // The imported image is not yet blue on the left; after the edit, the newest panorama is,
        // which shows the stored image was mirrored.
        assertFalse(blueOnTheLeft(galleryFile(ids(true).get(0))));
        LoaderActivity loader = openPanorama(0);
        Intent result = edit(loader);
        shadowOf(main).receiveResult(loader.getIntent(), Activity.RESULT_OK, result);

        List<String> panoramas = ids(true);
        // 7 samples + 1 import + 1 edited copy = 9.
        assertEquals(9, panoramas.size());
        assertTrue(blueOnTheLeft(galleryFile(panoramas.get(0))));
        // The editor's temporary file is deleted once the result has been stored.
        assertFalse(new File(result.getStringExtra("aviaryTempImagePath")).exists());

        tap(main, R.id.port);
        PortraitGalleryView portraits = open(PortraitGalleryView.class, nextStarted(main));
        importPick(portraits, R.id.import_button_portrait_gallery,
                MediaStoreProvider.pick(jpeg(new File(main.getCacheDir(), "tall.jpg"), 200, 300).getPath()));
        ((GridView) portraits.findViewById(R.id.gridview_portraits)).performItemClick(null, 0, 0);
        Intent viewerIntent = shadowOf(portraits).peekNextStartedActivityForResult().intent;
        shadowOf(portraits).receiveResult(viewerIntent, Activity.RESULT_OK,
                edit(open(PlanViewerActivity.class, viewerIntent)));
        // 5 samples + 1 import + 1 edited copy = 7.
        assertEquals(7, ids(false).size());
        assertTrue(blueOnTheLeft(galleryFile(ids(false).get(0))));
    }

    @Test
    public void anImportIsSplitByItsShapeAndAPickThatIsNoImageIsReported() throws Exception {
        startGallery();
        File wide = jpeg(new File(main.getCacheDir(), "wide.jpg"), 400, 200);
        importPick(main, R.id.import_button_main_view, MediaStoreProvider.pick(wide.getPath()));
        List<String> panoramas = ids(true);
        // The 400×200 import joins the 7 samples; the picked source file is left in place.
        assertEquals(8, panoramas.size());
        assertTrue(galleryFile(panoramas.get(0)).exists());
        assertTrue(wide.exists());

        // After the unusable picks are reported, neither side has grown.
        unusablePicksAreReported(main, R.id.import_button_main_view);
        assertEquals(8, ids(true).size());
        assertEquals(5, ids(false).size());

        // At 400×200 the import counts as wide, while 399×200 does not: it goes to the ids(false)
        // side instead.
        File almost = jpeg(new File(main.getCacheDir(), "almost.jpg"), 399, 200);
        importPick(main, R.id.import_button_main_view, MediaStoreProvider.pick(almost.getPath()));
        Intent toPortraits = nextStarted(main);
        assertEquals(PortraitGalleryView.class.getName(), toPortraits.getComponent().getClassName());
        // An import that lands on the other side makes the gallery switch to the portrait screen
        // and finish itself.
        assertTrue(main.isFinishing());
        open(PortraitGalleryView.class, toPortraits);
        assertEquals(6, ids(false).size());
        assertEquals(8, ids(true).size());
    }

    @Test
    public void theBottomBarSwitchesScreens() {
        startGallery();
        // Tapping the tab of the current screen starts nothing and keeps the screen open.
        tap(main, R.id.pano);
        assertNull(nextStarted(main));
        assertFalse(main.isFinishing());

        tap(main, R.id.heart);
        assertEquals(HeartView.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());

        // main is finishing, so a fresh gallery is started to test the portrait tab.
        MainActivity other = startGallery();
        tap(other, R.id.port);
        Intent portraits = nextStarted(other);
        assertEquals(PortraitGalleryView.class.getName(), portraits.getComponent().getClassName());
        PortraitGalleryView gallery = open(PortraitGalleryView.class, portraits);
        tap(gallery, R.id.pano);
        assertEquals(MainActivity.class.getName(), nextStarted(gallery).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void inLandscapeTheBarsAreHidden() {
        startGallery();
        assertEquals(View.GONE, main.findViewById(R.id.bottomBarRoot).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.top_bar_wrapper).getVisibility());
    }
}
