/*
 * Starts MainActivity through a full Robolectric setup and makes it visible, then runs its main
 * looper for app.seconds seconds of simulated time. It then reads the stored panorama ids through
 * its own data source and prints them. Next it draws the decor view into a bitmap and saves it as
 * a PNG at app.shot. Finally it takes the activity down through pause, stop and destroy.
 */
package com.bratatra.library.launch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bratatra.dao.datasource.PanoramicInfoDataSource;
import com.bratatra.views.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program as the host does (the manifest's application, then the launcher), lets it run
 * app.seconds, prints what the gallery lists and writes a PNG of the screen. Not matched by
 * surefire's default includes: run through RunApp (mvn test-compile exec:exec@run-app).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class AppLaunch {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
        // The default is 1 second. Each second is 10 idle steps of 100 ms, so app.seconds=3 gives
        // 30 steps, or 3 s of looper time.
        long seconds = Long.getLong("app.seconds", 1);
        for (long i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // A separate source, opened on the activity and closed right after the read, shows what
        // the app stored while it ran.
        PanoramicInfoDataSource panoramas = new PanoramicInfoDataSource(c.get());
        panoramas.open();
        System.out.println("APP gallery lists panoramas " + panoramas.getAllPanoramaIds());
        panoramas.close();
        View root = c.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the screen named in
        // @Config.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        String out = System.getProperty("app.shot", "target/screen.png");
        // try-with-resources closes the file even when compress fails.
        try (FileOutputStream fo = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        System.out.println("APP started " + c.get().getClass().getName() + ", screenshot " + out);
        // Ending the lifecycle in order lets the activity release what it acquired, as it would on
        // a device.
        c.pause().stop().destroy();
    }
}
