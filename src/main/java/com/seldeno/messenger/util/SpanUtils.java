package com.seldeno.messenger.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class SpanUtils {

    /**
     * A span with a typeface style (Typeface.NORMAL, BOLD...), a text size in sp and a color resource.
     */
    public static TextAppearanceSpan createStyleSpan(Context context, int typefaceStyle, int sizeSp, int colorRes) {
        int sizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                context.getResources().getDisplayMetrics()));
        ColorStateList color = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes));
        return new TextAppearanceSpan(null, typefaceStyle, sizePx, color, null);
    }
}
