/*
 * Drives the panorama shooter and the result viewer on a host that draws no GL frames. Tests add
 * fake gyroscope and rotation-vector sensors and feed them attitude events. They also set the
 * engine flags a surface would set, reach the shooter's camera by reflection, and write the files
 * the engine would have written. openShooter must run before hold, because hold sends events to
 * the sensors that openShooter stores in the shared fields. Most checks read back the Settings
 * store, the static panorama path and the gallery folder.
 */
package com.bratatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.bratatra.dao.datasource.OriginalPictureDataSource;
import com.bratatra.dao.datasource.PanoramicInfoDataSource;
import com.bratatra.dmd.ShooterActivity;
import com.bratatra.dmd.ViewerActivity;
import com.bratatra.library.R;
import com.bratatra.util.Constants;
import com.bratatra.util.Globals;
import com.bratatra.util.ImageManager;
import com.bratatra.util.settings.ExposureEnum;
import com.bratatra.util.settings.Settings;
import com.bratatra.views.main.MainActivity;
import com.bratatra.widgets.CaptureCircleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** Shooting a panorama, and saving or discarding the shot. */
public class ShooterJobsTest extends JobsTestBase {

    /**
     * Both are null until openShooter sets them.
     */
    private Sensor gyroscope, rotation;

    /** The gallery's camera tab opens the shooter; the device has a gyroscope. */
    private ActivityController<ShooterActivity> openShooter(MainActivity main) {
        // The sensors are added before the tap so they exist when the shooter looks for them on
        // startup.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(gyroscope);
        sensors.addSensor(rotation);
        tap(main, R.id.camera);
        Intent intent = nextStarted(main);
        assertEquals(ShooterActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the shooter through onResume, so its sensor listeners and camera are in
        // place before the test sends events.
        return Robolectric.buildActivity(ShooterActivity.class, intent).setup();
    }

    /** The device's attitude: upright (turned a quarter about its x axis) or lying flat. */
    private void hold(boolean upright) {
        // A rotation vector holds the axis scaled by sin(θ/2). A quarter turn about x gives
        // sin(π/4) ≈ 0.707, while a flat device gives the identity, 0.
        float x = upright ? (float) Math.sin(Math.PI / 4) : 0;
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] { 0, 0, 0 }).build());
        // Each attitude is a zero-rate gyroscope event followed by the rotation-vector event.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] { x, 0, 0 }).build());
        // Drains the looper so the UI changes driven by the events, such as the start button's
        // alpha, apply before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private static Camera camera(ShooterActivity shooter) {
        // Reads the private fields mDMDCapture and then mCamera by name, so renaming either field
        // breaks every test that uses this helper.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(shooter, "mDMDCapture"), "mCamera");
    }

    @Test
    public void theShooterStartsOnlyUprightAndAPauseResetsTheCapture() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<ShooterActivity> controller = openShooter(main);
        ShooterActivity shooter = controller.get();
        String imageId = shooter.getIntent().getStringExtra("imageId");
        // Opening the shooter already creates <id>/Originals.
        assertTrue(new File(Constants.CYGLO_GALLERY, imageId + "/Originals").isDirectory());
        Button angle = (Button) shooter.findViewById(R.id.buttonAngle);
        assertEquals("360°", angle.getText().toString());
        tap(shooter, R.id.buttonAngle);
        // The angle starts at 360°, and one tap moves it to 180°.
        assertEquals("180°", angle.getText().toString());
        tap(shooter, R.id.buttonExposure);
        // One tap moves the exposure from its default to LOCKED.
        assertEquals(ExposureEnum.LOCKED, new Settings(shooter).getExposure());

        // No GL surface here: this is what its creation would have done.
        com.welletor.dmd_lib.Globals.mIsCoreInitialized = true;
        View start = shooter.findViewById(R.id.startButton);
        hold(false);
        // Held flat, the start button is dimmed to 0.5, and clicking it changes nothing.
        assertEquals(0.5f, start.getAlpha(), 0);
        start.performClick();
        assertEquals(View.VISIBLE, start.getVisibility());

        hold(true);
        assertEquals(1.0f, start.getAlpha(), 0);
        // Held upright, the start button is fully opaque, and clicking it starts the capture.
        start.performClick();
        File temp = new File(Constants.CYGLO_GALLERY, imageId + "_temp");
        assertTrue(temp.isDirectory());
        // The capture works in <id>_temp and hands that folder to the engine as its panorama path.
        assertEquals(temp.getPath(), com.welletor.dmd_lib.Globals.mPanoramaPath);
        // The engine's horizontal limit follows the angle chosen earlier, 180.
        assertEquals(180, com.welletor.dmd_lib.Globals.FOVX_MAX);
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(View.VISIBLE, find(shooter.findViewById(R.id.photoCapturePreview), CaptureCircleView.class)
                .get(0).getVisibility());

        // While shooting, the engine asks for a shot and the camera focuses first. A pause before
        // it shoots resets the capture, and one tap on the start button then starts a new one.
        // Stitching, and the viewer it opens, need GL frames that this host never draws.
        hold(true);
        CaptureCircleView circle = find(shooter.findViewById(R.id.photoCapturePreview), CaptureCircleView.class).get(0);
        controller.pause().resume();
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, circle.getVisibility());
        hold(true);
        start.performClick();
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(View.VISIBLE, circle.getVisibility());

        // The new capture's first shot is focused, shot and exported beside the panorama.
        hold(true);
        Camera camera = camera(shooter);
        // A successful focus lets the pending shot go ahead.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        File originals = new File(Constants.CYGLO_GALLERY, imageId + "/Originals");
        // The export runs apart from the test's thread, so the loop waits up to 50 × 20 ms, idling
        // the main looper each round, for the original to appear.
        for (int i = 0; i < 50 && originals.list().length == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, originals.list().length);
    }

    @Test
    public void aStoredExposureLockReachesTheCameraWhenTheShooterOpensAndResumes() {
        // The camera is made to offer auto-exposure lock, so there is something for the stored
        // setting to turn on.
        cameraOffers("auto-exposure-lock-supported", "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The setting is stored before the shooter opens, so it must be read at startup rather
        // than set by a tap.
        new Settings(main).setExposure(ExposureEnum.LOCKED);
        ActivityController<ShooterActivity> shooter = openShooter(main);
        assertTrue(camera(shooter.get()).getParameters().getAutoExposureLock());
        shooter.pause().resume();
        // The lock still holds after a pause and resume.
        assertTrue(camera(shooter.get()).getParameters().getAutoExposureLock());
    }

    @Test
    public void theAngleAndExposureButtonsCycleThroughTheirSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShooterActivity shooter = openShooter(main).get();
        Settings settings = new Settings(shooter);
        // From the default 360, taps give 180, 270, 360 and then 180 again, showing that the cycle
        // wraps.
        int[] angles = { 180, 270, 360, 180 };
        for (int angle : angles) {
            tap(shooter, R.id.buttonAngle);
            assertEquals(angle, settings.getFov());
        }
        // From its default, the exposure cycles LOCKED, LOCKED_ON_FIRST, AUTO.
        ExposureEnum[] exposures = { ExposureEnum.LOCKED, ExposureEnum.LOCKED_ON_FIRST, ExposureEnum.AUTO };
        for (ExposureEnum exposure : exposures) {
            tap(shooter, R.id.buttonExposure);
            assertEquals(exposure, settings.getExposure());
        }
    }

    @Test
    public void aSavedShotIsListedWithItsOriginalsAndADiscardedOneIsCleared() throws Exception {
        ActivityController<MainActivity> gallery = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = gallery.get();
        tap(main, R.id.camera);
        String imageId = nextStarted(main).getStringExtra("imageId");
        // The main screen is paused so that the resume below makes it pick up the saved shot.
        gallery.pause();

        ViewerActivity viewer = open(ViewerActivity.class,
                new Intent(main, ViewerActivity.class).putExtra("imageId", imageId));
        tap(viewer, R.id.saveButton);
        File saved = new File(Constants.CYGLO_GALLERY, imageId + "/" + imageId + "_temp.jpg");
        // Saving points the static path at <id>/<id>_temp.jpg and reports it with a toast.
        assertEquals(saved.getPath(), Globals.mPanoramaPath);
        assertEquals("Saving pano, please wait", ShadowToast.getTextOfLatestToast());
        // The engine writes the panorama on its next GL frame, which this host never draws; these
        // are the files that it and the shooter leave.
        jpeg(saved, 400, 200);
        jpeg(new File(Constants.CYGLO_GALLERY, imageId + "/Originals/a.jpg"), 60, 80);
        jpeg(new File(Constants.CYGLO_GALLERY, imageId + "/Originals/b.jpg"), 60, 80);

        // On resume the main screen records the shot: it moves the temp picture to <id>.jpg,
        // clears the path, and records both originals along with thumbnails.
        gallery.resume();
        List<String> panoramas = ids(true);
        // The new panorama is listed first.
        assertEquals(imageId, panoramas.get(0));
        // The list holds the 7 startup samples plus this shot, so subtracting 7 leaves 1.
        assertEquals(1, ((ListView) main.findViewById(R.id.thumbnail_list)).getAdapter().getCount() - 7);
        assertTrue(galleryFile(imageId).exists());
        assertFalse(saved.exists());
        assertNull(Globals.mPanoramaPath);
        PanoramicInfoDataSource infos = new PanoramicInfoDataSource(main);
        infos.open();
        assertEquals(2, infos.getPanoramicInfoForPictureId(imageId).getOriginalCount());
        OriginalPictureDataSource originals = new OriginalPictureDataSource(main);
        originals.open();
        assertEquals(2, originals.getOriginalPicturesForPanoramicInfo(imageId).size());
        assertTrue(new File(Constants.CYGLO_GALLERY, imageId + "/Originals/Thumbnail/b.jpg").exists());

        // Trash, or back, asks first, then clears the shot's temp folder and closes the viewer.
        File temp = new File(Constants.CYGLO_GALLERY, "other_temp");
        for (boolean trash : new boolean[] { true, false }) {
            // A fresh file is written into the temp folder on each pass, so each pass has
            // something to delete.
            jpeg(new File(temp, "frame.jpg"), 10, 10);
            ViewerActivity discard = open(ViewerActivity.class,
                    new Intent(main, ViewerActivity.class).putExtra("imageId", "other"));
            if (trash)
                tap(discard, R.id.trashButton);
            else
                discard.onBackPressed();
            // The viewer stays open until the confirmation dialog is answered.
            assertFalse(discard.isFinishing());
            confirm();
            assertTrue(discard.isFinishing());
            assertFalse(temp.exists());
        }
    }

    @Test
    public void savePhotoRecordsNothingWithoutASavedPanoramaAndCountsOnlyJpegs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OriginalPictureDataSource originals = new OriginalPictureDataSource(main);
        originals.open();
        // Built directly from the data sources, without going through the viewer.
        ImageManager manager = new ImageManager(originals, new PanoramicInfoDataSource(main), main);
        jpeg(new File(Constants.CYGLO_GALLERY, "p/Originals/a.jpg"), 60, 80);

        Globals.mPanoramaPath = new File(Constants.CYGLO_GALLERY, "p/p_temp.jpg").getPath();
        // The path points to a file that does not exist yet, so savePhoto returns null and records
        // no originals.
        assertNull(manager.savePhoto("p"));
        assertTrue(originals.getOriginalPicturesForPanoramicInfo("p").isEmpty());

        jpeg(new File(Globals.mPanoramaPath), 40, 20);
        // notes.txt holds JPEG bytes but is not counted, so the count goes by file name.
        jpeg(new File(Constants.CYGLO_GALLERY, "p/Originals/notes.txt"), 1, 1);
        // Index 1 of the result is "1", counting only a.jpg.
        assertEquals("1", manager.savePhoto("p")[1]);
    }
}
