package unnamed;

import android.content.Context;

import com.amsconnectapp.messenger.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The alert sounds: the three kinds of alert, the built-in sound choices and the names shown for the
 * sound a user has chosen.
 */
public class NotificationSounds {

    /**
     * The kinds of message alert, each with its own sound and repeat count.
     */
    public enum AlertType {
        NORMAL,
        URGENT,
        PAGER
    }

    /**
     * The built-in sound choices: the app's alert sound, the device's default sound, and none.
     */
    public enum SoundChannel {
        DEFAULT,
        SYSTEM,
        MUTE
    }

    // the values stored for the built-in choices
    private static final String SOUND_DEFAULT = "seldeno_alert.wav";
    private static final String SOUND_SYSTEM = "default";
    private static final String SOUND_MUTE = "mute.m4a";

    /**
     * The name shown for a built-in sound choice.
     */
    public static String getChannelName(Context context, SoundChannel channel) {
        switch (channel) {
            case SYSTEM:
                return context.getString(R.string.sounds_system_sound_name);
            case MUTE:
                return context.getString(R.string.sounds_mute_sound_name);
            default:
                return context.getString(R.string.sounds_default_sound_name);
        }
    }

    /**
     * The app's logo as the notifications show it.
     */
    public static int getIcon() {
        return R.drawable.ic_stat_status_logo_notify_lo;
    }

    /**
     * The name of the sound chosen for a kind of alert: a built-in choice, or the name that the store's
     * sound list gives the chosen file; the file itself when the list does not name it.
     */
    public static String getSoundName(Context context, SessionManager store, AlertType alertType) {
        String sound;
        JSONArray sounds;
        if (alertType == AlertType.URGENT) {
            sound = store.getUrgentSound();
            sounds = store.getUrgentSounds(context);
        } else if (alertType == AlertType.PAGER) {
            sound = store.getPagerSound();
            sounds = store.getPagerSounds(context);
        } else {
            sound = store.getSoundFile();
            sounds = store.getNormalSounds(context);
        }
        if (sound == null) {
            return null;
        }
        if (SOUND_DEFAULT.equals(sound)) {
            return getChannelName(context, SoundChannel.DEFAULT);
        } else if (SOUND_SYSTEM.equals(sound)) {
            return getChannelName(context, SoundChannel.SYSTEM);
        } else if (SOUND_MUTE.equals(sound)) {
            return getChannelName(context, SoundChannel.MUTE);
        }
        if (sounds != null) {
            for (int i = 0, l = sounds.length(); i < l; i++) {
                JSONObject rec = sounds.optJSONObject(i);
                if (rec != null && sound.equals(rec.optString("file"))) {
                    return rec.optString("name");
                }
            }
        }
        return sound;
    }
}
