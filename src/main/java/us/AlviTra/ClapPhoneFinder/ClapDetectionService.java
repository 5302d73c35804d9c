/*
 * Reads 16-bit mono audio on a worker thread and scans each buffer with isClap; the first loud
 * buffer ends the loop and posts alert to the main thread. alert starts the chosen sound,
 * vibration and torch and keeps the player and torch id in fields. onDestroy, on the main thread,
 * undoes this in order: end the loop, join the worker, stop the recorder, drop a queued alert,
 * then release the rest. The threads share the listening flag and the recorder, which the main
 * thread stops only after the worker has ended.
 */
package us.AlviTra.ClapPhoneFinder;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

/**
 * Started by Settings with the extra action=start: it listens to the microphone on a background
 * thread and, at the first clap, sets off the alert that Settings stored (sound, vibration, torch).
 * The alert goes on until Settings stops the service.
 */
public class ClapDetectionService extends Service {
    private static final String TAG = "ClapDetectionService";
    private static final int SAMPLE_RATE = 44100;
    // A clap near the phone peaks close to the 16-bit limit; speech stays far below this.
    static final int CLAP_AMPLITUDE = 20000;

    /**
     * Main looper, so alert and onDestroy share one thread and never touch player or torchId at
     * the same time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioRecord recorder;
    private Thread listener;
    /**
     * Cleared by the worker on a clap and by onDestroy; volatile so the loop sees either write.
     */
    private volatile boolean listening;
    private MediaPlayer player;
    private String torchId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // listener stays set after listen has run, so a repeated start command opens no second
        // recorder or thread.
        if (intent != null && "start".equals(intent.getStringExtra("action")) && listener == null) {
            // Settings posts its own notification under the same id right after, replacing this one.
            Notification notification = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name)).setContentText("Detecting sounds").build();
            startForeground(5, notification);
            listen();
        }
        return START_NOT_STICKY;
    }

    private void listen() {
        final int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        recorder.startRecording();
        listening = true;
        listener = new Thread(new Runnable() {
            @Override
            public void run() {
                // read counts shorts but getMinBufferSize gives bytes: a 3584-byte minimum means
                // 1792 samples per read.
                short[] samples = new short[size / 2];
                while (listening) {
                    // A negative error code from read makes isClap return false, so the loop
                    // simply reads again.
                    if (isClap(samples, recorder.read(samples, 0, samples.length))) {
                        // Cleared before posting, so only one alert is queued per start.
                        listening = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                alert();
                            }
                        });
                    }
                }
            }
        });
        listener.start();
    }

    /**
     * True when any of the first count samples exceeds CLAP_AMPLITUDE in magnitude; abs of the
     * short widened to int also handles -32768. A count of zero or less gives false. -30000 counts
     * as a clap; 8000 or exactly 20000 does not.
     */
    static boolean isClap(short[] samples, int count) {
        for (int i = 0; i < count; i++) {
            if (Math.abs(samples[i]) > CLAP_AMPLITUDE) {
                return true;
            }
        }
        return false;
    }

    private void alert() {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String sound = prefs.getString(PreferenceKeys.SOUND, PreferenceKeys.SOUND_CALL);
        // An unset key means call; any other value, such as off, plays nothing while vibration and
        // torch still follow their own keys.
        if (sound.equals(PreferenceKeys.SOUND_CALL) || sound.equals(PreferenceKeys.SOUND_ALARM)) {
            int type = sound.equals(PreferenceKeys.SOUND_CALL) ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_ALARM;
            player = new MediaPlayer();
            try {
                player.setDataSource(this, RingtoneManager.getDefaultUri(type));
                player.setAudioStreamType(AudioManager.STREAM_ALARM);
                player.setLooping(true);
                // If setDataSource or prepare throws, player stays set but unstarted, and
                // onDestroy still releases it.
                player.prepare();
                player.start();
            } catch (IOException e) {
                Log.w(TAG, "no default sound to play", e);
            }
        }
        // Pattern {0, 1000, 500} repeating from index 0: no delay, 1 s on, 0.5 s off, until
        // cancel.
        if (prefs.getBoolean(PreferenceKeys.VIBRATE, PreferenceKeys.VIBRATE_DEF)) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 1000, 500}, 0);
        }
        // setTorchMode exists only from API 23.
        if (prefs.getBoolean(PreferenceKeys.FLASHLIGHT, PreferenceKeys.FLASHLIGHT_DEF)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String[] ids = getCameraManager().getCameraIdList();
                if (ids.length > 0) {
                    // torchId is set only once the torch is on, so onDestroy switches off only a
                    // torch this service lit.
                    getCameraManager().setTorchMode(ids[0], true);
                    torchId = ids[0];
                }
            } catch (CameraAccessException e) {
                Log.w(TAG, "torch unavailable", e);
            }
        }
    }

    private CameraManager getCameraManager() {
        return (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Clear, then join: the recorder is stopped only after the worker has left its read loop.
        listening = false;
        if (listener != null) {
            try {
                listener.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recorder.stop();
            recorder.release();
        }
        // After join, so no later post can come: this drops an alert that was queued but has not
        // run yet.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
        }
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        if (torchId != null) {
            try {
                getCameraManager().setTorchMode(torchId, false);
            } catch (CameraAccessException e) {
                Log.w(TAG, "torch unavailable", e);
            }
        }
        stopForeground(true);
        super.onDestroy();
    }
}
