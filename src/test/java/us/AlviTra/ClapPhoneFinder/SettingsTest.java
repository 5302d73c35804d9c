/*
 * Drives the Settings activity under Robolectric and checks its effects: what it stores in the
 * preferences file the service reads, which services and activities it starts or stops, which
 * permissions it asks for and with which request codes (2 for the camera, 11 for the microphone),
 * and how many ad loads and shows the stub SDKs log. Several tests first drain the service stop
 * recorded when the screen opens, so later assertions see only the stop a click causes. The
 * running key records whether detection was started.
 */
package us.AlviTra.ClapPhoneFinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    /**
     * Sets the camera-flash feature before setup creates the activity; without the feature jntd is
     * hidden.
     */
    private Settings open(boolean cameraFlash) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, cameraFlash);
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    private CompoundButton button(Settings settings, int id) {
        return settings.findViewById(id);
    }

    /**
     * Also consumes the next recorded stop; the default true makes the flag check fail unless
     * running is actually stored as false.
     */
    private void assertStopped() {
        assertEquals(ClapDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("running", true));
    }

    /**
     * Counts messages of the tag that begin with start; the stubs log loaded or shown followed by
     * the ad unit id, so a prefix matches any unit.
     */
    private int logs(String tag, String start) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.startsWith(start) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void openingShowsStoredChoicesAndStopsDetection() {
        prefs.edit().putBoolean("running", true).putString(PreferenceKeys.SOUND, PreferenceKeys.SOUND_ALARM)
                .putBoolean(PreferenceKeys.VIBRATE, false).putBoolean(PreferenceKeys.FLASHLIGHT, true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings settings = open(true);

        assertStopped();
        assertTrue(button(settings, R.id.nnn).isChecked());
        assertFalse(button(settings, R.id.hntd).isChecked() || button(settings, R.id.hnjtd).isChecked());
        assertFalse(button(settings, R.id.hgrs).isChecked());
        assertTrue(button(settings, R.id.jntd).isChecked());
        ImageView power = settings.findViewById(R.id.ndtg);
        // getCreatedFromResId tells which drawable the image was built from: start, while
        // detection is stopped.
        assertEquals(R.drawable.start, shadowOf(power.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unsetSoundIsCallAndFlashIsHiddenWithoutCameraFlash() {
        Settings settings = open(false);

        // No stored sound leaves hntd checked, matching the service's fallback to call.
        assertTrue(button(settings, R.id.hntd).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.jntd).getVisibility());
    }

    @Test
    public void soundRadiosStoreTheChoiceAndClearEachOther() {
        Settings settings = open(false);
        // Drains the stop recorded on opening, so assertStopped checks the one the click causes.
        shadowOf(app).getNextStoppedService();

        button(settings, R.id.nnn).performClick();
        assertEquals(PreferenceKeys.SOUND_ALARM, prefs.getString(PreferenceKeys.SOUND, null));
        assertFalse(button(settings, R.id.hntd).isChecked());
        assertStopped();
        // Choosing a sound also shows one interstitial.
        assertEquals(1, logs("InterstitialAd", "shown"));
    }

    @Test
    public void vibrateIsStoredAndStopsDetection() {
        Settings settings = open(false);
        shadowOf(app).getNextStoppedService();

        button(settings, R.id.hgrs).performClick();
        assertFalse(prefs.getBoolean(PreferenceKeys.VIBRATE, true));
        assertStopped();
    }

    @Test
    public void flashAsksForCameraAndIsStoredOnceGranted() {
        Settings settings = open(true);

        button(settings, R.id.jntd).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(2, request.requestCode);
        // Nothing is stored before the permission result arrives.
        assertFalse(prefs.contains(PreferenceKeys.FLASHLIGHT));

        // Granted in the shadow as well as in the result array passed below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        settings.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean(PreferenceKeys.FLASHLIGHT, false));

        // With the permission withdrawn, the next click stores false, and an empty result does not
        // turn it back on.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        button(settings, R.id.jntd).performClick();
        assertFalse(prefs.getBoolean(PreferenceKeys.FLASHLIGHT, true));
        // An interrupted request returns empty arrays and grants nothing.
        settings.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertFalse(prefs.getBoolean(PreferenceKeys.FLASHLIGHT, true));
    }

    @Test
    public void powerButtonAsksForMicrophoneThenStartsDetection() {
        Settings settings = open(false);
        settings.findViewById(R.id.ndtg).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertEquals(11, request.requestCode);

        // A denied or an empty result starts no service.
        settings.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        settings.onRequestPermissionsResult(11, new String[0], new int[0]);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        settings.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant stores running, starts the service with action=start, opens the home screen,
        // posts notification 5 leading back to Settings and finishes the activity.
        assertTrue(prefs.getBoolean("running", false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ClapDetectionService.class.getName(), service.getComponent().getClassName());
        assertEquals("start", service.getStringExtra("action"));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Id 5 is also the service's startForeground id.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals("Detecting sounds", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Settings.class.getName(), back.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void powerButtonWhileRunningStopsDetection() {
        Settings settings = open(false);
        shadowOf(app).getNextStoppedService();
        // Stored after opening, which cleared it, so the click finds detection running.
        prefs.edit().putBoolean("running", true).commit();

        settings.findViewById(R.id.ndtg).performClick();
        assertStopped();
    }

    @Test
    public void rateOpensTheStoreThenTheWebPageThenAnAd() {
        Settings settings = open(false);
        settings.findViewById(R.id.rate).performClick();
        // Robolectric does not check resolution yet, so the market link counts as started.
        assertEquals(Uri.parse("market://details?id=us.AlviTra.ClapPhoneFinder"), shadowOf(app).getNextStartedActivity().getData());

        // From here startActivity fails for intents nothing resolves: with neither the market nor
        // the web page resolvable, the click starts nothing and shows an ad instead.
        shadowOf(app).checkActivities(true);
        settings.findViewById(R.id.rate).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, logs("InterstitialAd", "shown"));

        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=us.AlviTra.ClapPhoneFinder");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser for the web page makes the second fallback resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        settings.findViewById(R.id.rate).performClick();
        assertEquals(page, shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void otherShowsAnAd() {
        open(false).findViewById(R.id.other).performClick();
        assertEquals(1, logs("InterstitialAd", "shown"));
    }

    @Test
    public void backShowsTheLoadedAdThenFinishes() {
        Settings settings = open(false);
        // The stub closes the ad at once, so back finishes without any user step.
        settings.onBackPressed();
        assertEquals(1, logs("InterstitialAd", "shown"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void adsReloadAfterCloseAndFallBackToUnity() {
        Settings settings = open(false);
        // One load on opening; closing the ad that other shows loads the next, making two.
        assertEquals(1, logs("InterstitialAd", "loaded"));
        settings.findViewById(R.id.other).performClick();
        assertEquals(2, logs("InterstitialAd", "loaded"));

        // Back's own listener finishes instead of reloading, so the next ad is Unity's video.
        settings.onBackPressed();
        settings.findViewById(R.id.other).performClick();
        // Two shows: the first other click's and back's; the second other click finds AdMob
        // unloaded and shows Unity's video.
        assertEquals(2, logs("InterstitialAd", "shown"));
        assertEquals(1, logs("UnityMonetization", "shown video"));
    }

    @Test
    public void hasPermissionsRules() {
        assertTrue(Settings.hasPermissions(null, Manifest.permission.CAMERA));
        assertTrue(Settings.hasPermissions(app, (String[]) null));
        assertTrue(Settings.hasPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Settings.hasPermissions(app, Manifest.permission.CAMERA));
        assertFalse(Settings.hasPermissions(app, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
    }
}
