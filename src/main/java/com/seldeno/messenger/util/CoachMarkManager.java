package com.seldeno.messenger.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.seldeno.messenger.ui.CoachMarkPopup;
import com.seldeno.messenger.ui.ToastHelper;
import com.amsconnectapp.messenger.R;

import java.util.WeakHashMap;

/**
 * Creates the coach marks (hint popups) and remembers which ones the user has dismissed,
 * so that each is shown until the user closes it or resets the help.
 */
public class CoachMarkManager {
    private static final String TAG = "CoachMarkManager";
    private static final String PREFS_NAME = "coach_marks";

    private static CoachMarkManager instance;

    private final WeakHashMap<CoachMarkPopup, String> markKeys = new WeakHashMap<>();

    private CoachMarkManager() {
    }

    public static synchronized CoachMarkManager getInstance() {
        if (instance == null) {
            instance = new CoachMarkManager();
        }
        return instance;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String markKey(int markId, String text) {
        return "coach_mark_" + markId + "_" + text;
    }

    /**
     * Creates the hint popup anchored to a view, or returns null when the user has already dismissed it.
     * The popup is shown by CoachMarkPopup.showCoachMark().
     *
     * @param direction CoachMarkPopup direction bits (1/2/4 = left/center/right arrow, 0x10000/0x20000 = top/bottom).
     */
    public CoachMarkPopup createCoachMark(Activity activity, View anchor, int textResId, int markId, int direction) {
        if (activity == null || anchor == null || activity.isFinishing()) {
            return null;
        }
        String text = activity.getString(textResId);
        String key = markKey(markId, text);
        if (getPreferences(activity).getBoolean(key, false)) {
            return null;
        }
        CoachMarkPopup popup = new CoachMarkPopup(activity, anchor, text, direction);
        markKeys.put(popup, key);
        return popup;
    }

    public CoachMarkPopup createPopup(Activity activity, View anchor, int textResId, int markId, int direction) {
        return createCoachMark(activity, anchor, textResId, markId, direction);
    }

    /**
     * The user closed the hint: it is not shown again until the help is reset.
     */
    public void markDismissed(Context context, CoachMarkPopup popup) {
        String key = markKeys.remove(popup);
        if (key != null) {
            getPreferences(context).edit().putBoolean(key, true).apply();
        }
        LogHelper.logDebug(TAG, "dismissed: %s", popup.getText());
        popup.dismiss();
    }

    /**
     * Takes the hint off the screen (the screen is going away); it is shown again next time.
     */
    public void dismissCoachMark(Context context, CoachMarkPopup popup) {
        if (popup != null) {
            popup.dismissIfShown();
        }
    }

    public void dismissPopup(Context context, CoachMarkPopup popup) {
        dismissCoachMark(context, popup);
    }

    public void removeCoachMark(Activity activity, CoachMarkPopup popup) {
        dismissCoachMark(activity, popup);
    }

    /**
     * Shows every hint again.
     */
    public void resetHelp(Context context) {
        getPreferences(context).edit().clear().apply();
        DataStoreBroadcastManager.getInstance().notifyCoachMarksReset();
    }

    /**
     * Opens an e-mail to support.
     */
    public static void openContactSupport(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_email_subject));
        startEmail(context, intent);
    }

    /**
     * Opens an e-mail with feedback about the app, with the app version and the device filled in.
     */
    public static void sendFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.feedback_email_body,
                AppInfo.getVersionText(context), AppInfo.getDeviceName(), Build.VERSION.RELEASE));
        startEmail(context, intent);
    }

    /**
     * Asks the user for feedback; the answer opens the feedback e-mail.
     */
    public static void showFeedback(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.feedback_dialog_title)
                .setMessage(R.string.feedback_dialog_message)
                .setPositiveButton(R.string.feedback_dialog_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFeedback(context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    private static void startEmail(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.logError(TAG, "no e-mail app", e);
            ToastHelper.makeText(context, R.string.no_email_app, Toast.LENGTH_SHORT).show();
        }
    }
}
