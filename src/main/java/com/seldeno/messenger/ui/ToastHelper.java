/*
 * Static wrappers that pass their arguments unchanged to Toast.makeText, for either a string
 * resource id or literal text.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static Toast makeText(Context context, int resId, int duration) {
        // The toast is only built; callers must still call show().
        return Toast.makeText(context, resId, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
