/*
 * Parses one row of a detail view from a JSON dictionary into a fixed render type, label and
 * display text, plus link types and an optional label annotation. The "render" string decides how
 * "value" is read: multi-line arrays are joined with newlines, subfield and unknown rows get an
 * empty value, and the rest take the value as text. Indent level and expanded state are not read
 * from JSON; they start at 0 and false and are set afterwards by callers.
 */
package com.seldeno.messenger.data.models;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCDetailInfoItem {
    public static final int RENDER_TYPE_BREAK = 3;
    public static final int RENDER_TYPE_DATE_TIME = 4;
    public static final int RENDER_TYPE_LONG_TEXT = 5;
    public static final int RENDER_TYPE_MULTI_LINE = 1;
    public static final int RENDER_TYPE_SUBFIELDS = 2;
    public static final int RENDER_TYPE_TEXT = 0;
    public static final int RENDER_TYPE_UNKNOWN = 6;
    private final int mRenderType;
    private int mIndentLevel;
    private final String mLabel;
    private final boolean mLabelLineWraps;
    private int mLabelAnnotationRenderType;
    private String mLabelAnnotationValue;
    private String mValue;
    private ArrayList<String> mValueLinkTypes;
    private boolean mExpanded;

    /**
     * Throws JSONException when a multi-line row has no "value" array or when a link entry cannot
     * be read as a string.
     */
    public HCDetailInfoItem(JSONObject dict) throws JSONException {
        mRenderType = getRenderTypeFromString(dict.optString("render"));

        mLabel = dict.optString("label");
        // Only the exact string "wrap" enables wrapping; anything else, including a missing key,
        // leaves it off.
        mLabelLineWraps = dict.optString("label_line_break").equals("wrap");
        if (mRenderType == RENDER_TYPE_SUBFIELDS) {
            mValue = "";
        } else if (mRenderType == RENDER_TYPE_MULTI_LINE) {
            JSONArray jsonValue = dict.getJSONArray("value");
            StringBuilder jsonValueBuilder = new StringBuilder();
            for (int i = 0; i < jsonValue.length(); i++) {
                // The newline goes between entries, not after the last, e.g. ["a","b"] becomes
                // "a\nb".
                if (i > 0) jsonValueBuilder.append("\n");
                jsonValueBuilder.append(jsonValue.getString(i));
            }
            mValue = jsonValueBuilder.toString();
        } else if (mRenderType == RENDER_TYPE_UNKNOWN) {
            mValue = "";
        } else {
            mValue = dict.optString("value");
        }

        mValueLinkTypes = new ArrayList<>();
        JSONArray jsonLink = dict.optJSONArray("link");
        if (jsonLink != null) {
            for (int i = 0; i < jsonLink.length(); i++) {
                mValueLinkTypes.add(jsonLink.getString(i));
            }
        }

        JSONObject jsonLabelAnnotation = dict.optJSONObject("label_annotation");
        // Without an annotation the render type stays 0, which is RENDER_TYPE_TEXT, and the value
        // stays null, so hasLabelAnnotation reports false.
        if (jsonLabelAnnotation != null) {
            mLabelAnnotationRenderType = getRenderTypeFromString(jsonLabelAnnotation.optString("render"));
            mLabelAnnotationValue = jsonLabelAnnotation.optString("value");
        }
    }

    private int getRenderTypeFromString(String renderTypeStr) {
        int renderType;
        // A missing or empty string maps to plain text; any unrecognized string maps to
        // RENDER_TYPE_UNKNOWN, which makes the constructor blank the value.
        if (TextUtils.isEmpty(renderTypeStr)) renderType = RENDER_TYPE_TEXT;
        else if (renderTypeStr.equals("multiline")) renderType = RENDER_TYPE_MULTI_LINE;
        else if (renderTypeStr.equals("fields")) renderType = RENDER_TYPE_SUBFIELDS;
        else if (renderTypeStr.equals("break")) renderType = RENDER_TYPE_BREAK;
        else if (renderTypeStr.equals("datetime")) renderType = RENDER_TYPE_DATE_TIME;
        else if (renderTypeStr.equals("long_text")) renderType = RENDER_TYPE_LONG_TEXT;
        else renderType = RENDER_TYPE_UNKNOWN;
        return renderType;
    }

    public int getIndentLevel() {
        return mIndentLevel;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getLabelAnnotationRenderType() {
        return mLabelAnnotationRenderType;
    }

    public String getLabelAnnotationValue() {
        return mLabelAnnotationValue;
    }

    public boolean getLabelLineWraps() {
        return mLabelLineWraps;
    }

    public int getRenderType() {
        return mRenderType;
    }

    public String getValue() {
        return mValue;
    }

    public ArrayList<String> getValueLinkTypes() {
        // Returns the internal list itself, so changes by the caller affect this item.
        return mValueLinkTypes;
    }

    public boolean hasLabelAnnotation() {
        return !TextUtils.isEmpty(mLabelAnnotationValue);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean value) {
        mExpanded = value;
    }

    public void setIndentLevel(int value) {
        mIndentLevel = value;
    }
}
