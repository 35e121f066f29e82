/*
 * Checks the heart and settings screens by tapping each button and reading the intent it started
 * or the toast it showed. openHeart reaches the heart screen through the main screen's tap. Each
 * button in turn consumes one started intent with nextStarted, so the checks must follow the order
 * of the taps.
 */
package com.bratatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.bratatra.dao.datasource.PanoramicInfoDataSource;
import com.bratatra.library.R;
import com.bratatra.util.Utils;
import com.bratatra.views.main.HeartView;
import com.bratatra.views.main.MainActivity;
import com.bratatra.views.main.SettingsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The heart and settings screens. */
public class ScreensJobsTest extends JobsTestBase {

    private HeartView openHeart() {
        // A fresh main screen per call, after the base class's cleanup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.heart);
        return open(HeartView.class, nextStarted(main));
    }

    @Test
    public void theHeartScreenSharesRatesInvitesAndLinks() {
        HeartView heart = openHeart();
        tap(heart, R.id.buttonShareApp);
        // The share is wrapped in a chooser, so the actual ACTION_SEND is the intent stored in its
        // EXTRA_INTENT.
        Intent send = nextStarted(heart).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(heart.getPackageName()));

        tap(heart, R.id.buttonRateApp);
        // Rating opens the store's details link for the app's id.
        assertEquals(Uri.parse("market://details?id=com.bratatra.bratatra"), nextStarted(heart).getData());

        tap(heart, R.id.buttonInviteFriends);
        // Inviting starts nothing that is checked here; only its toast is asserted.
        assertEquals(heart.getString(R.string.fbInvitationSent), ShadowToast.getTextOfLatestToast());

        // Once a package with this name is installed, the button's started intent carries a Uri
        // with the fb scheme.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(heart.getPackageManager()).installPackage(facebook);
        tap(heart, R.id.buttonFacebook);
        assertEquals("fb", nextStarted(heart).getData().getScheme());
        tap(heart, R.id.buttonTwitter);
        assertEquals(Uri.parse("https://twitter.com/ExampleApp"), nextStarted(heart).getData());
        tap(heart, R.id.buttonInstagram);
        assertEquals("instagram.com", nextStarted(heart).getData().getHost());
        tap(heart, R.id.buttonTumblr);
        assertEquals("blog.example", nextStarted(heart).getData().getHost());
    }

    @Test
    public void rateWithoutAStoreAppSaysSo() {
        HeartView heart = openHeart();
        // With activity checking on, an intent that no installed activity resolves makes
        // startActivity fail, so the rate button takes its error path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(heart, R.id.buttonRateApp);
        assertEquals(heart.getString(R.string.errorLaunchMarket), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsLinkToTheFaqAndSupportAndLoadTheSamplesAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.settings);
        SettingsView settings = open(SettingsView.class, nextStarted(main));

        tap(settings, R.id.buttonFaq);
        assertEquals(Uri.parse("http://faq.example/mobile/faq.html"), nextStarted(settings).getData());
        tap(settings, R.id.buttonSupport);
        // Support also goes through a chooser; the inner intent is a SENDTO whose mailto Uri
        // carries the subject and body.
        Intent mail = nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example?subject=Bratatra%20feedback&body=Hello,", mail.getDataString());

        PanoramicInfoDataSource infos = new PanoramicInfoDataSource(main);
        infos.open();
        // Sample panorama "2" is removed from both the database and disk, so only a fresh load of
        // the samples can bring it back.
        infos.deletePanoramicInfo(infos.getPanoramicInfoForPictureId("2"));
        Utils.deleteRecursive(galleryFile("2").getParentFile());
        tap(settings, R.id.buttonLoadSamples);
        // Loading the samples writes firstTime = 1; -1 is only the default returned when the key
        // is missing.
        assertEquals(1, settings.getSharedPreferences("BratatraPrefsFile", 0).getInt("firstTime", -1));
        assertTrue(settings.isFinishing());
        // The main screen started by settings reloads the samples: "2" reappears with its picture
        // and thumbnail.
        open(MainActivity.class, nextStarted(settings));
        assertTrue(ids(true).contains("2"));
        assertTrue(galleryFile("2").exists());
        assertTrue(new File(galleryFile("2").getParentFile(), "Thumbnail/2.jpg").exists());
    }
}
