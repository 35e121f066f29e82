/*
 * Drives the panorama library the way its shooter screen does, on a Robolectric activity. The
 * first test checks the views initShooter builds with and without its own controls, and the
 * white-balance pop-up reaching the camera. The second feeds shadow sensor events into
 * SensorService and checks when its callback fires and that its worker thread ends. The third
 * checks how CameraPreview picks picture and preview sizes from the camera's list, the screen in
 * Globals and the HD flag. Globals is static and shared across tests, so setUp resets the flags
 * the tests change.
 */
package com.welletor.dmd_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bratatra.JobsTestBase.cameraOffers;
import static com.bratatra.JobsTestBase.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welletor.pano_library.R;
import com.welletor.popupview.QuickAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The panorama library as ShooterActivity drives it, and the parts it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private Activity activity;
    private ShadowSensorManager sensors;
    private final List<String> calls = new ArrayList<String>();

    /**
     * Only the shooting-progress events are recorded in calls; the other callbacks do nothing.
     */
    private final CallbackInterfaceShooter callback = new CallbackInterfaceShooter() {
        public void preparingToShoot() {}
        public void canceledPreparingToShoot() {}
        public void photoTaken() { calls.add("photoTaken"); }
        public void takingPhoto() { calls.add("takingPhoto"); }
        public void onGalleryIconClicked() {}
        public void deviceVerticalityChanged(int verticality) { calls.add("vertical " + verticality); }
        public void compassEvent(HashMap<String, Object> compass) {}
        public void shotTakenPreviewReady(Bitmap shotPreview) {}
        public void stitchingCompleted(HashMap<String, Object> localSnap) {}
        public void shootingCompleted(boolean isPano) { calls.add("shootingCompleted " + isPano); }
        public void refreshStatus(double vertical, double horizontal) { calls.add("refreshStatus"); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow lets the tests register fake sensors and push events to registered listeners.
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // Globals outlives each test. The first and third tests set HD_MODE to true, so resetting
        // it here keeps results independent of test order.
        Globals.setMyGLSurfaceView(null);
        Globals.mIsCoreInitialized = false;
        Globals.HD_MODE = false;
    }

    @Test
    public void theShooterAddsItsOwnControlsOnlyWhenAsked() {
        DMD_Capture capture = new DMD_Capture();
        // setResolutionHD only flips the static HD_MODE flag, which CameraPreview later reads.
        capture.setResolutionHD();
        assertTrue(Globals.HD_MODE);

        // With the last argument false, the view holds one CameraPreview and no TextView or
        // YinYangGLView.
        View bare = capture.initShooter(activity, callback, Surface.ROTATION_0, false);
        assertEquals(1, find(bare, CameraPreview.class).size());
        assertTrue(find(bare, TextView.class).isEmpty());
        assertTrue(find(bare, YinYangGLView.class).isEmpty());

        // The camera is given three white-balance modes. The pop-up must list them in this same
        // order: fluorescent, daylight, auto.
        cameraOffers("whitebalance-values", "fluorescent,daylight,auto");
        DMD_Capture full = new DMD_Capture();
        View controls = full.initShooter(activity, callback, Surface.ROTATION_0, true);
        assertEquals(1, find(controls, YinYangGLView.class).size());
        // With its own controls, the first TextView shows the tap-to-start instruction.
        assertEquals(activity.getString(R.string.instruction_tap_start),
                find(controls, TextView.class).get(0).getText().toString());

        // Its white-balance button opens a pop-up of the camera's modes in its own order, the
        // current one checked; a choice reaches the camera.
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(controls);
        // The camera has to be running before the tap, since the choice is written to mCamera's
        // parameters. The sizes match the 480x800 screen.
        full.startCamera(activity, 480, 800);
        // These private fields are read by name through reflection, so renaming them in
        // DMD_Capture breaks this test.
        View whiteBalance = ReflectionHelpers.getField(full, "mImageViewWhiteBalance");
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap on the button.
        whiteBalance.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        whiteBalance.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        QuickAction popUp = ReflectionHelpers.getField(full, "mQuickActionWB");
        List<RadioButton> modes = popUp.getListRadioButtons();
        assertEquals(3, modes.size());
        // The first mode is the one shown as checked when the pop-up opens.
        assertTrue(modes.get(0).isChecked());
        RadioButton daylight = modes.get(1);
        assertEquals(activity.getString(R.string.wb_daylight), daylight.getText().toString());
        // The pop-up is on screen before the choice; after it, isShown is false, so choosing a
        // mode also closes the pop-up.
        assertTrue(daylight.isShown());
        daylight.performClick();
        Camera camera = ReflectionHelpers.getField(full, "mCamera");
        // WHITE_BALANCE_DAYLIGHT is "daylight", the second entry of the offered list.
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, camera.getParameters().getWhiteBalance());
        assertTrue(daylight.isChecked());
        // Checking daylight clears the earlier choice, so only one mode is checked at a time.
        assertFalse(modes.get(0).isChecked());
        assertFalse(daylight.isShown());
        full.stopCamera();
    }

    @Test
    public void sensorsReportOnlyOnceBothOfAPairHaveSpoken() throws Exception {
        final List<double[]> gyroscopeUpdates = new ArrayList<double[]>();
        final List<double[]> compassUpdates = new ArrayList<double[]>();
        SensorService.SensorServiceCallback record = new SensorService.SensorServiceCallback() {
            public void onGyroscopeValueUpdated(double[] data, double[] matrix, double[] quaternion) {
                // Each array is cloned so that every recorded update keeps the values it had when
                // it was reported.
                gyroscopeUpdates.add(data.clone());
            }

            public void onCompassValueUpdated(double[] data, double[] mag) {
                compassUpdates.add(data.clone());
            }
        };
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Only an accelerometer and a magnetometer exist at first, so hasGyroscope is false and
        // the service works as a compass.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);

        SensorService compass = new SensorService(activity, record);
        assertFalse(compass.hasGyroscope());
        compass.startService();
        // A gravity reading of 9.78 on y gives exactly one compass update, whose second value is
        // -1 within 0.001.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.78f, 0 }).build());
        assertEquals(1, compassUpdates.size());
        assertEquals(-1.0, compassUpdates.get(0)[1], 0.001);
        // Stopping the compass service keeps it from reacting to the events below, and the
        // assertion on compassUpdates later in this test depends on that.
        compass.stopService();

        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(gyroscope);
        sensors.addSensor(rotation);
        SensorService service = new SensorService(activity, record);
        assertTrue(service.hasGyroscope());
        service.startService();
        // A gyroscope event alone produces no update: the service waits for the rotation-vector
        // half of the pair.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] { 1, 2, 3 }).build());
        assertTrue(gyroscopeUpdates.isEmpty());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] { 0, 0, 0 }).build());
        assertEquals(1, gyroscopeUpdates.size());
        // The update carries the gyroscope's values (1, 2, 3), so index 1 holds 2.0 exactly.
        assertEquals(2.0, gyroscopeUpdates.get(0)[1], 0);
        // Still one compass update, so neither the stopped compass service nor the gyroscope
        // service added one.
        assertEquals(1, compassUpdates.size());

        // The thread is read before stopService, so the test holds it whatever stopService does to
        // the field.
        Thread thread = ReflectionHelpers.getField(service, "mSensorDataThread");
        service.stopService();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] { 1, 2, 3 }).build());
        // After stopService, the same gyroscope event adds nothing.
        assertEquals(1, gyroscopeUpdates.size());
        // The worker must end within one second of stopService; a thread still running fails the
        // next assertion.
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void thePreviewPicksSizesForTheModeAndTheScreen() {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The camera's picture sizes are set as the raw parameter string, in this order.
        parameters.set("picture-size-values", "4096x3072,640x480,2560x1440,2048x1536,1600x1200,1024x768");
        camera.setParameters(parameters);
        CameraPreview preview = new CameraPreview(activity, camera);
        Globals.SCREEN_WIDTH = 480;
        Globals.SCREEN_HEIGHT = 800;
        // A 480x800 portrait screen, ratio 800/480 ≈ 1.667.
        Globals.SCREEN_ASPECT_RATIO = 800 / 480.0;

        preview.setCameraParameters();
        // Outside HD mode, the picture size chosen from this list is 640 wide.
        assertEquals(640, camera.getParameters().getPictureSize().width);

        Globals.HD_MODE = true;
        preview.setCameraParameters();
        Camera.Size picture = camera.getParameters().getPictureSize();
        // In HD mode, the picture width equals the panorama height, and 4·height = 3·width means a
        // 4:3 size. 2560x1440 is 16:9, so it never qualifies.
        assertEquals(Globals.getPanoHeight(), picture.width);
        assertEquals(4 * picture.height, 3 * picture.width);

        List<Camera.Size> previews = Arrays.asList(camera.new Size(640, 480), camera.new Size(800, 600),
                camera.new Size(800, 480), camera.new Size(1280, 720));
        Camera.Size best = preview.getBestSizeForRatio1(previews, 480, 800);
        // Of the four preview sizes, only 800x480 has width/height = 1.667, the ratio of the
        // 480x800 screen, so it wins over 800x600 and 1280x720.
        assertEquals(800, best.width);
        assertEquals(480, best.height);
        // A 300x500 screen has the same ratio yet gets null, so the screen's size, not only its
        // ratio, limits which sizes qualify.
        assertNull(preview.getBestSizeForRatio1(previews, 300, 500));
        // Of 640x480 and 4096x3072, getMaxSize returns the larger.
        assertEquals(4096, preview.getMaxSize(Arrays.asList(camera.new Size(640, 480), camera.new Size(4096, 3072))).width);

        // Without a size as large as the panorama's height, the largest below it.
        parameters = camera.getParameters();
        parameters.set("picture-size-values", "320x240,800x600,640x480");
        camera.setParameters(parameters);
        preview.setCameraParameters();
        // HD_MODE is still true from above. None of 320, 800 or 640 reaches the panorama height,
        // so the largest, 800, is taken.
        assertEquals(800, camera.getParameters().getPictureSize().width);

        // A tablet's landscape screen is matched by the sizes' width/height as well.
        Globals.SCREEN_ASPECT_RATIO = 480 / 800.0;
        // Camera.Size equality compares width and height. With ratio 0.6 and an 800x480 screen,
        // 800x480 is still the match.
        assertEquals(camera.new Size(800, 480), preview.getBestSizeForRatio1(previews, 800, 480));
        // The shadow camera opened at the start of this test is released before it ends.
        camera.release();
    }
}
