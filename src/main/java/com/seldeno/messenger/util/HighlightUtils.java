package com.seldeno.messenger.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Colours the parts of a field that matched a search.
 *
 * A search result carries its matches as an object keyed by field ("data.first_name", "pid", ...);
 * each value is the matched text, or an array of matched texts.
 */
public class HighlightUtils {

    /**
     * Returns value with every occurrence (ignoring case) of the texts matched for key in the given color.
     * Without matches for key, value is returned as it is.
     */
    public static CharSequence highlightField(JSONObject highlights, String key, String value, int color) {
        if (value == null) {
            return "";
        }
        if (highlights == null || key == null || !highlights.has(key)) {
            return value;
        }
        List<String> terms = new ArrayList<>();
        Object matched = highlights.opt(key);
        if (matched instanceof JSONArray) {
            JSONArray array = (JSONArray) matched;
            for (int i = 0; i < array.length(); i++) {
                String term = array.optString(i, null);
                if (!TextUtils.isEmpty(term)) {
                    terms.add(term);
                }
            }
        } else if (matched != null && matched != JSONObject.NULL) {
            terms.add(matched.toString());
        }

        SpannableString result = new SpannableString(value);
        String lowerValue = value.toLowerCase(Locale.getDefault());
        for (String term : terms) {
            String lowerTerm = term.toLowerCase(Locale.getDefault());
            if (lowerTerm.isEmpty()) {
                continue;
            }
            int index = lowerValue.indexOf(lowerTerm);
            while (index >= 0) {
                result.setSpan(new ForegroundColorSpan(color), index, index + lowerTerm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = lowerValue.indexOf(lowerTerm, index + lowerTerm.length());
            }
        }
        return result;
    }

    /**
     * The text cut to at most maxLength characters.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }
}
