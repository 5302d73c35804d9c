/*
 * Starts the real service under Robolectric with a fake microphone whose buffers are silent but
 * for one sample set to peak. Each test sets the stored choices and peak, starts the service, and
 * polls with await until the worker's effect shows once the main looper has run the posted alert.
 * Results are read from the shadows of the vibrator, the camera and every media player created;
 * peak and reads are shared with the worker thread.
 */
package us.AlviTra.ClapPhoneFinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClapDetectionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    private final Vibrator vibrator = app.getSystemService(Vibrator.class);
    private final CameraManager cameras = app.getSystemService(CameraManager.class);
    /**
     * Filled by the create listener, since the service keeps its player private; released players
     * stay in the list.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Atomic because the worker increments it while the test thread reads it.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private volatile short peak;

    @Before
    public void setUp() {
        // Gives the service a camera id list holding "0", the id torch() checks.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
            DataSource sound = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type));
            // Registers both default sounds as 3000 ms long so the shadow player can prepare and
            // play them.
            ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        // One sample of each buffer carries the peak; the rest is silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                // Middle sample of whatever size is asked, e.g. index 896 of 1792; returning the
                // full size without blocking lets the worker loop fast.
                samples[offset + size / 2] = peak;
                reads.incrementAndGet();
                return size;
            }
        });
    }

    private ServiceController<ClapDetectionService> start() {
        Intent intent = new Intent(app, ClapDetectionService.class).putExtra("action", "start");
        // create then startCommand runs onStartCommand, which starts the worker.
        return Robolectric.buildService(ClapDetectionService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so the alert runs;
     * on timeout it returns quietly and the asserts after it fail.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean torch() throws Exception {
        return shadowOf(cameras).getTorchMode("0");
    }

    /**
     * null when no player is playing, which is how the tests see that destroy released the player.
     */
    private String playing() {
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                return shadowOf(player).getDataSource().toString();
            }
        }
        return null;
    }

    private String sound(int type) {
        return DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type)).toString();
    }

    @Test
    public void clapRingsVibratesAndLightsTheTorchUntilStopped() throws Exception {
        prefs.edit().putBoolean(PreferenceKeys.FLASHLIGHT, true).commit();
        // Negative, to check that isClap uses the magnitude.
        peak = -30000;
        ServiceController<ClapDetectionService> service = start();
        // 5 is the id the service passed to startForeground.
        assertEquals(5, shadowOf(service.get()).getLastForegroundNotificationId());
        await(() -> shadowOf(vibrator).isVibrating());
        assertEquals(sound(RingtoneManager.TYPE_RINGTONE), playing());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(torch());

        service.destroy();
        assertEquals(null, playing());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(torch());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void speechLevelSetsNothingOff() throws Exception {
        // Below the 20000 threshold; ten reads make sure several buffers were checked before
        // asserting silence.
        peak = 8000;
        ServiceController<ClapDetectionService> service = start();
        await(() -> reads.get() >= 10);
        assertTrue(players.isEmpty());
        assertFalse(shadowOf(vibrator).isVibrating());
        service.destroy();
    }

    @Test
    public void alarmPlaysTheAlarmSoundAndOffPlaysNone() throws Exception {
        prefs.edit().putString(PreferenceKeys.SOUND, PreferenceKeys.SOUND_ALARM)
                .putBoolean(PreferenceKeys.VIBRATE, false).commit();
        peak = 30000;
        ServiceController<ClapDetectionService> service = start();
        await(() -> playing() != null);
        assertEquals(sound(RingtoneManager.TYPE_ALARM), playing());
        assertFalse(shadowOf(vibrator).isVibrating());
        service.destroy();

        // A fresh service on the same preferences: off plays nothing, yet vibration still starts.
        prefs.edit().putString(PreferenceKeys.SOUND, PreferenceKeys.SOUND_OFF).putBoolean(PreferenceKeys.VIBRATE, true).commit();
        service = start();
        await(() -> shadowOf(vibrator).isVibrating());
        assertEquals(null, playing());
        assertTrue(shadowOf(vibrator).isVibrating());
        service.destroy();
    }

    @Test
    public void stoppingEndsListening() throws Exception {
        ServiceController<ClapDetectionService> service = start();
        await(() -> reads.get() >= 10);
        service.destroy();
        int after = reads.get();

        // Raised only after destroy: an unchanged read count and no vibration show the worker has
        // exited.
        peak = 30000;
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(after, reads.get());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
