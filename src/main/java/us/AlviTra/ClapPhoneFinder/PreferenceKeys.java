/*
 * The service reads SOUND, falling back to call, and plays only call or alarm, so off or any other
 * value means silence; vibration defaults on, torch off.
 */
package us.AlviTra.ClapPhoneFinder;

/**
 * Keys, values and defaults of the choices that Settings stores and ClapDetectionService reads.
 */
public class PreferenceKeys {
    public static final String SOUND = "sound";
    public static final String SOUND_OFF = "off";
    public static final String SOUND_CALL = "call";
    public static final String SOUND_ALARM = "alarm";
    public static final String VIBRATE = "vibrate";
    public static final boolean VIBRATE_DEF = true;
    public static final String FLASHLIGHT = "flashlight";
    public static final boolean FLASHLIGHT_DEF = false;
}
