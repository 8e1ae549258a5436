package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.seldeno.messenger.data.models.HCProfile;
import com.amsconnectapp.messenger.R;

/**
 * How a profile's status (available, busy or off) is shown: its colour, icon, label and backgrounds.
 */
public class ProfileDisplayUtil {

    private ProfileDisplayUtil() {
    }

    /**
     * The background of the "send message" box of a profile, in the colour of its status.
     */
    public static int getMessageBackgroundResId(HCProfile profile) {
        if (profile.isBusy()) {
            return R.drawable.profile_message_busy;
        }
        if (profile.isOffService()) {
            return R.drawable.profile_message_off;
        }
        return R.drawable.profile_message_available;
    }

    public static int getStatusColorResId(HCProfile profile) {
        if (profile.isBusy()) {
            return R.color.status_busy_color;
        }
        if (profile.isOffService()) {
            return R.color.status_off_color;
        }
        return R.color.status_available_color;
    }

    public static int getStatusIconResId(HCProfile profile) {
        if (profile.isBusy()) {
            return R.drawable.status_busy;
        }
        if (profile.isOffService()) {
            return R.drawable.status_off_service;
        }
        return R.drawable.status_available;
    }

    public static String getStatusText(Context context, HCProfile profile) {
        if (profile.isBusy()) {
            return context.getString(R.string.user_status_busy);
        }
        if (profile.isOffService()) {
            return context.getString(R.string.user_status_off);
        }
        return context.getString(R.string.user_status_available);
    }

    /**
     * The small status icon shown beside a person's name, or 0 when the person is available.
     */
    public static int getBadgeIcon(HCProfile profile) {
        if (profile == null) {
            return 0;
        }
        if (profile.isBusy()) {
            return R.drawable.status_busy;
        }
        if (profile.isOffService()) {
            return R.drawable.status_off_service;
        }
        return 0;
    }

    /**
     * A person's name with their status, as it is read out: "Jane Smith, Busy".
     */
    public static String buildDisplayName(Context context, HCProfile profile) {
        String name = profile.getFullName();
        if (TextUtils.isEmpty(name)) {
            name = profile.getEmailAddress();
        }
        return context.getString(R.string.profile_display_name_status, name, getStatusText(context, profile));
    }
}
