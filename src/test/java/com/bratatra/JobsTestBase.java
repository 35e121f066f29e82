/*
 * Sets up each job test and supplies the helpers they share. Before every test it deletes the
 * gallery folder, resets the static panorama and engine state, and points the media store
 * authority at MediaStoreProvider. The helpers act as the user: a tap is a click followed by
 * draining the main looper, opening a screen builds an activity from the intent the previous tap
 * recorded, and ids reads what the database holds. importPick chains a tap, the captured pick
 * intent and a delivered result. Its Uri comes from MediaStoreProvider, whose static path and
 * cursor are shared between the provider and the tests.
 */
package com.bratatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.bratatra.dao.datasource.PanoramicInfoDataSource;
import com.bratatra.library.R;
import com.bratatra.util.Constants;
import com.bratatra.util.Globals;
import com.bratatra.util.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What the job tests share: a fresh gallery, the user's taps, and the parts of the host they play. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public abstract class JobsTestBase {

    @Before
    public void freshGallery() {
        // Files written by an earlier test would otherwise still be there when the app reads the
        // gallery at startup, and the counts the tests assert would drift.
        Utils.deleteRecursive(new File(Constants.CYGLO_GALLERY));
        // Static fields outlive a single test in the same JVM, so a path or engine flag left set
        // by one test would leak into the next.
        Globals.mPanoramaPath = null;
        com.welletor.dmd_lib.Globals.setMyGLSurfaceView(null);
        com.welletor.dmd_lib.Globals.mIsCoreInitialized = false;
        // The fake provider is registered under the real media store authority, so the app's media
        // store queries reach it instead of nothing.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Gives the layout the app uses for a picture, a folder named by the id holding a jpg of the
     * same name. For example, id "shot" becomes CYGLO_GALLERY/shot/shot.jpg.
     */
    protected static File galleryFile(String id) {
        return new File(Constants.CYGLO_GALLERY, id + File.separator + id + ".jpg");
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted, so the test sees the state after the click's posted work
        // has run.
        ShadowLooper.idleMainLooper();
    }

    /** The user's yes to the confirmation dialog on screen. */
    protected static void confirm() {
        // Presses the positive button of the most recently shown dialog, then drains the looper so
        // the dialog's handler has acted before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The started activity, built from the intent that started it and taken through onResume. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent nextStarted(Activity activity) {
        // Consumes the recorded intent, so a second call returns the following start, or null when
        // there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static List<String> ids(boolean panoramas) {
        // Each call opens and closes its own data source, so the list is read fresh from the
        // database every time.
        PanoramicInfoDataSource infos = new PanoramicInfoDataSource(RuntimeEnvironment.getApplication());
        infos.open();
        List<String> ids = panoramas ? infos.getAllPanoramaIds() : infos.getAllPortraitIds();
        infos.close();
        return ids;
    }

    /** A picture whose left half is red and right half blue. */
    protected static File jpeg(File file, int width, int height) throws IOException {
        // Creates the missing folders so that nested gallery paths can be written before the app
        // has made them.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Integer division puts the boundary at width / 2. For 400 × 200, x 0–199 stays red and x
        // 200–399 turns blue.
        new Canvas(bitmap).drawRect(width / 2, 0, width, height, blue);
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 90 is lossy, so readers of these pictures compare colour channels rather
        // than exact pixel values.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    protected static boolean blueOnTheLeft(File picture) {
        // Samples x = 2 at half height. The result is true only where the left edge reads bluer
        // than red, which is the reverse of a picture from jpeg().
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        int left = bitmap.getPixel(2, bitmap.getHeight() / 2);
        return Color.blue(left) > Color.red(left);
    }

    /** The device's camera, as the next Camera.open() finds it, offers this parameter. */
    public static void cameraOffers(String key, String value) {
        // The parameter is set on a camera the test opens itself and then released, so the app's
        // own Camera.open() sees it.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.set(key, value);
        camera.setParameters(parameters);
        camera.release();
    }

    /** The user's pick from the device's media store, through the gallery's import button. */
    protected static void importPick(Activity gallery, int importButton, Uri picked) {
        tap(gallery, importButton);
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // getNextStartedActivityForResult also consumes the record. Asserting the action ensures
        // that the import button asked for a pick and not some other screen.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Replies to the captured intent, so the activity's onActivityResult receives the request
        // code it used, along with RESULT_OK and the picked Uri.
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * A pick that is no image, one that the media store can't resolve, then one it has no row for:
     * each is reported.
     */
    protected static void unusablePicksAreReported(Activity gallery, int importButton) throws IOException {
        // The text file has a real path that the provider can return, but its contents do not
        // decode as an image.
        File notes = new File(gallery.getCacheDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(notes);
        out.write("not an image".getBytes());
        out.close();
        // First case: the media store resolves the pick, but the file it points to is not an
        // image.
        importPick(gallery, importButton, MediaStoreProvider.pick(notes.getPath()));
        assertEquals(gallery.getString(R.string.selectedImageError), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Second case: no provider serves the authority "nobody", so the app cannot resolve this
        // Uri at all.
        importPick(gallery, importButton, Uri.parse("content://nobody/1"));
        assertEquals(gallery.getString(R.string.selectedImageError), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Third case: pick(null) leaves path null, so query returns a cursor with no rows.
        importPick(gallery, importButton, MediaStoreProvider.pick(null));
        assertEquals(gallery.getString(R.string.selectedImageError), ShadowToast.getTextOfLatestToast());
        // The cursor from the empty query must end up closed by the app, even though it yielded
        // nothing.
        assertTrue(MediaStoreProvider.cursor.isClosed());
    }

    /**
     * Searches depth first: the view itself comes first, then each child subtree in index order.
     * The result is empty when nothing matches.
     */
    public static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /**
     * The device's media store, as far as the app reaches it: a pick's image path in "_data", and
     * a file handed to the camera app, which it scans into a Uri (here the file's own).
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A separate authority served by the same class. pick returns Uris under it.
         */
        public static final String AUTHORITY = "test.media";
        /**
         * Every query reads this value, so only the most recent pick is served.
         */
        public static String path;
        /**
         * Holds the cursor most recently returned, so a test can check whether the app closed it.
         */
        public static Cursor cursor;

        public static Uri pick(String picked) {
            path = picked;
            // Registered again on each pick, so the provider exists under AUTHORITY whichever test
            // calls first.
            Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
            return Uri.parse("content://" + AUTHORITY + "/images/1");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the Uri, projection, selection and order. It always answers with one "_data"
            // column, holding one row, or none when path is null.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
            if (path != null)
                cursor.addRow(new Object[] { path });
            return MediaStoreProvider.cursor = cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever method is named, the answer is a file Uri made from the path in arg,
            // returned under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
