/*
 * Shows a full-screen settings screen that stores a sound choice, a vibrate flag and a flash flag
 * in the app's SharedPreferences, and starts or stops ClapDetectionService from a power button.
 * The shared "running" preference ties these together: onCreate sets it false and stops the
 * service, radio, vibrate and flash changes do the same, and refreshInfoOnOff draws the power
 * button from it. On API 23 and up, starting needs RECORD_AUDIO and flash needs CAMERA, and
 * onRequestPermissionsResult finishes those flows by request code. Interstitial or Unity video ads
 * are shown through ads() after many of these actions.
 */
package us.AlviTra.ClapPhoneFinder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class Settings extends Activity {
    private ImageView rate, other, powerButton, start;
    private SharedPreferences prefs;
    private CheckBox flashCheckBox, vibrateCheckBox;
    /**
     * Loaded in onCreate and reloaded after each close by the listener set there; ads() and
     * onBackPressed show it only when isLoaded reports true.
     */
    private InterstitialAd mInterstitialAd;
    private RadioButton callRadio, alarmRadio, offRadio;
    /**
     * The activity itself, kept so the anonymous listeners can pass a Context to hasPermissions.
     */
    Context context = this;

    /**
     * Stops the service without touching the "running" preference, so callers commit that flag
     * themselves before calling refreshInfoOnOff.
     */
    private void turnOff() {
        this.stopService(new Intent(getApplicationContext(), ClapDetectionService.class));
    }

    /**
     * Picks the button image from the stored flag: the stop image while running is true, the start
     * image otherwise, including when the key is missing. Callers must commit the flag before
     * calling this.
     */
    private void refreshInfoOnOff() {
        if (prefs.getBoolean("running", false)) {
            powerButton.setImageResource(R.drawable.stop);
        } else {
            powerButton.setImageResource(R.drawable.start);
        }
    }

    /**
     * Returns false as soon as one listed permission is not granted. Below API 23, or with a null
     * context or array, nothing is checked and true is returned; an empty array also gives true,
     * e.g. hasPermissions(ctx) with no names returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 2 and 11 match the requestPermissions calls below. The current grant state is
        // checked again instead of reading grantResults; an interrupted request, with empty arrays,
        // counts as denied.
        switch (requestCode) {
            case 2: // camera permission
                if (permissions.length > 0 && hasPermissions(context, permissions)) {
                    // Granting the camera permission turns flash on and, through updateFlash, stops
                    // the service.
                    updateFlash(true);
                    ads();
                } else {
                    // Denied: the box goes back to unchecked, and its listener stores flash off.
                    flashCheckBox.setChecked(false);
                    ads();
                }

                break;
            case 11: // audio permission
                if (permissions.length > 0 && hasPermissions(context, permissions)) {
                    // runIt flips running to true, starts the service and leaves this screen.
                    runIt();
                } else {
                    // Audio denied: running stays false, so detection stays off and only an ad may
                    // be shown.
                    ads();
                }

                break;
            default:
                ads();
                break;
        }
    }

    /**
     * Two separate commits, one per key. Any flash change that gets here marks detection stopped
     * and stops the service, so the user must start it again from the power button.
     */
    private void updateFlash(boolean isChecked) {
        prefs.edit().putBoolean(PreferenceKeys.FLASHLIGHT, isChecked).commit();
        prefs.edit().putBoolean("running", false).commit();

        turnOff();
        refreshInfoOnOff();
    }

    public void runIt() {
        // Flips the flag instead of setting it. The power button calls this only while the flag is
        // false, so it becomes true there.
        prefs.edit().putBoolean("running", !prefs.getBoolean("running", false)).commit();
        Intent intent = new Intent(getApplicationContext(), ClapDetectionService.class);
        intent.putExtra("action", "start");
        // From API 26 a service started while the app may leave the foreground must use
        // startForegroundService, and the platform then expects the service to call
        // startForeground within its time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Sends the user to the home screen; NEW_TASK is set because the launcher runs in a task
        // of its own.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        // The notification is posted before finish, so detection stays reachable from the status
        // bar once this screen closes.
        createNotification();
        finish();
    }

    private void ads() {
        // Ads are shown only once the current time passes this fixed epoch-millisecond value;
        // before that ads() does nothing.
        if (System.currentTimeMillis() > 1590130800000L) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                // The Unity placement named "video" is tried only when the interstitial has not
                // loaded, and shown only if it is ready and its type is SHOW_AD; other content
                // types are skipped.
                if (UnityMonetization.isReady("video")) {
                    PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        ShowAdPlacementContent showAdPlacementContent = (ShowAdPlacementContent) placementContent;
                        // A null listener means no callback runs when this video ends.
                        showAdPlacementContent.show(this, null);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() > 1590130800000L) {
            if (mInterstitialAd.isLoaded()) {
                // Replaces the reload listener set in onCreate, so after this ad closes the
                // activity finishes instead of loading another ad.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Settings.this.finish();
                    }
                });
                mInterstitialAd.show();
            } else {
                // No loaded interstitial: the normal back action runs at once.
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must run before setContentView, which it does below; the platform
        // throws if the content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Loading starts at once so isLoaded can turn true before the first ads() call.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Each close starts a new load so the next ads() call can show a fresh
                // interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        UnityMonetization.initialize(this, "UNITY_GAME_ID", null, false);
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, "FLURRY_API_KEY");
        setContentView(R.layout.settings);
        rate = findViewById(R.id.rate);
        other = findViewById(R.id.other);

        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ads();
            }
        });
        rate.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: scheme is tried first; if no installed app handles it,
                // ActivityNotFoundException leads to the web store page for the same package id,
                // and if that also fails an ad is shown instead.
                String link = getPackageName();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + link));
                        startActivity(intent);
                    } catch (Exception f) {
                        ads();
                    }
                }
            }
        });
        // Preferences live in a private file named after the package. Opening this screen always
        // ends detection: running is reset to false and the service stopped, so the button starts
        // in the off state.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean("running", false).commit();
        turnOff();
        powerButton = findViewById(R.id.ndtg);

        powerButton.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off: start, first asking for RECORD_AUDIO on API 23 and up, with the answer
                // arriving in onRequestPermissionsResult under code 11. On: flip the flag back to
                // false, stop the service and maybe show an ad.
                if (!prefs.getBoolean("running", false)) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (!hasPermissions(context, new String[]{android.Manifest.permission.RECORD_AUDIO})) {
                            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},
                                    11);
                        } else {
                            runIt();
                        }
                    } else {
                        runIt();
                    }

                } else {
                    prefs.edit().putBoolean("running", !prefs.getBoolean("running", false)).commit();
                    turnOff();
                    ads();
                }
                // After a permission request, running is still false here, so the start image
                // stays until the answer comes.
                refreshInfoOnOff();
            }
        });

        offRadio = findViewById(R.id.hnjtd);
        callRadio = findViewById(R.id.hntd);
        alarmRadio = findViewById(R.id.nnn);
        flashCheckBox = findViewById(R.id.jntd);
        vibrateCheckBox = findViewById(R.id.hgrs);

        // The sound is read with SOUND_CALL as its default, so a missing key checks the call
        // radio, while a stored value matching none of the three leaves every radio unchecked.
        // These setChecked calls run before the listeners below are attached, so they store
        // nothing and show no ad.
        if (prefs.getString(PreferenceKeys.SOUND, PreferenceKeys.SOUND_CALL).equals(PreferenceKeys.SOUND_OFF)) {
            offRadio.setChecked(true);
        } else if (prefs.getString(PreferenceKeys.SOUND, PreferenceKeys.SOUND_CALL).equals(PreferenceKeys.SOUND_CALL)) {
            callRadio.setChecked(true);
        } else if (prefs.getString(PreferenceKeys.SOUND, PreferenceKeys.SOUND_CALL).equals(PreferenceKeys.SOUND_ALARM)) {
            alarmRadio.setChecked(true);
        }

        // Each radio unchecks the other two itself and acts only on being checked; unchecking the
        // others fires their listeners with isChecked false, which do nothing. Picking a sound
        // also marks detection stopped and stops the service.
        offRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                                                    if (isChecked) {
                                                        callRadio.setChecked(false);
                                                        alarmRadio.setChecked(false);
                                                        prefs.edit().putString(PreferenceKeys.SOUND, PreferenceKeys.SOUND_OFF).commit();
                                                        prefs.edit().putBoolean("running", false).commit();
                                                        turnOff();
                                                        refreshInfoOnOff();
                                                        ads();
                                                    }
                                                }
                                            }
        );

        callRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                 @Override
                                                 public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                                                     if (isChecked) {
                                                         offRadio.setChecked(false);
                                                         alarmRadio.setChecked(false);
                                                         prefs.edit().putString(PreferenceKeys.SOUND, PreferenceKeys.SOUND_CALL).commit();
                                                         prefs.edit().putBoolean("running", false).commit();
                                                         turnOff();
                                                         refreshInfoOnOff();
                                                         ads();

                                                     }
                                                 }
                                             }
        );

        alarmRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                  @Override
                                                  public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                                                      if (isChecked) {
                                                          callRadio.setChecked(false);
                                                          offRadio.setChecked(false);
                                                          prefs.edit().putString(PreferenceKeys.SOUND, PreferenceKeys.SOUND_ALARM).commit();
                                                          prefs.edit().putBoolean("running", false).commit();
                                                          turnOff();
                                                          refreshInfoOnOff();
                                                          ads();
                                                      }
                                                  }
                                              }
        );

        // Restored before its listener is attached, so showing the saved state neither stops the
        // service nor shows an ad.
        if (prefs.getBoolean(PreferenceKeys.VIBRATE, PreferenceKeys.VIBRATE_DEF)) {
            vibrateCheckBox.setChecked(true);
        } else {
            vibrateCheckBox.setChecked(false);
        }

        // Unlike the radios, this acts on both check and uncheck, and each change stops detection.
        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                       @Override
                                                       public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                                                           prefs.edit().putBoolean(PreferenceKeys.VIBRATE, isChecked).commit();
                                                           prefs.edit().putBoolean("running", false).commit();
                                                           turnOff();
                                                           refreshInfoOnOff();
                                                           ads();
                                                       }
                                                   }
        );

        // Flash options appear only on devices that report a camera flash; otherwise the box is
        // hidden and the stored FLASHLIGHT value is left as it is.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            flashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                         @Override
                                                         public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                                                             // Checking on API 23 and up without CAMERA asks for
                                                             // it under code 2 and leaves the preference
                                                             // unchanged until the answer; unchecking needs no
                                                             // permission and goes straight to
                                                             // updateFlash(false).
                                                             if (isChecked) {
                                                                 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                                                     if (!hasPermissions(context, new String[]{android.Manifest.permission.CAMERA})) {
                                                                         requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                                                                                 2);
                                                                     } else {
                                                                         updateFlash(isChecked);
                                                                     }

                                                                 } else {
                                                                     updateFlash(isChecked);
                                                                 }
                                                             } else {
                                                                 updateFlash(isChecked);
                                                             }
                                                         }
                                                     }
            );

            // The listener is already attached here. If this changes the box's state, it runs:
            // with permission it calls updateFlash, without it a CAMERA request is made.
            if (prefs.getBoolean(PreferenceKeys.FLASHLIGHT, PreferenceKeys.FLASHLIGHT_DEF)) {
                flashCheckBox.setChecked(true);
            } else {
                flashCheckBox.setChecked(false);
            }
        } else { // no camera, no flash
            flashCheckBox.setVisibility(View.GONE);
        }

        refreshInfoOnOff();
    }

    private void createNotification() {
        // Notification.Builder exists only from API 11, so older devices get no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // Ongoing keeps the user from swiping it away; auto-cancel removes it when tapped.
                Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name)).setOngoing(true).setAutoCancel(true).setContentText("Detecting sounds");
                Intent notificationIntent = new Intent(this, Settings.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(notificationIntent);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes
                // its extras on each call.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(resultPendingIntent);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 5 is fixed, so a later call replaces this notification instead of adding a
                // second one.
                notificationManager.notify(5, builder.build());
            } catch (NoSuchMethodError e) {
                // notification APIs missing on this device; skip the notification
            }
        }
    }
}
