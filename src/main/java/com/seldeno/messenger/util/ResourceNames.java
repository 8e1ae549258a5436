package com.seldeno.messenger.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Maps the file names the server uses for sounds and lists (e.g. "urgent_pager.m4a")
 * onto the app's raw resources.
 */
public class ResourceNames {
    private static final String TAG = "ResourceNames";

    /**
     * The name without its extension.
     */
    public static String baseName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int index = fileName.lastIndexOf('.');
        return index > 0 ? fileName.substring(0, index) : fileName;
    }

    /**
     * The extension without the dot, or "" when there is none.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int index = fileName.lastIndexOf('.');
        return index >= 0 ? fileName.substring(index + 1) : "";
    }

    public static String replaceExtension(String fileName, String extension) {
        return baseName(fileName) + "." + extension;
    }

    /**
     * The raw resource name of a file: no extension, lower case, only [a-z0-9_].
     */
    public static String toResourceName(String fileName) {
        String name = baseName(fileName).toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            name = "_" + name;
        }
        return name;
    }

    private static int getRawId(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return 0;
        }
        return context.getResources().getIdentifier(toResourceName(fileName), "raw", context.getPackageName());
    }

    /**
     * The android.resource URI of the raw resource for a file name, or null when the app has none.
     */
    public static Uri getRawUri(Context context, String fileName) {
        int id = getRawId(context, fileName);
        if (id == 0) {
            return null;
        }
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id);
    }

    public static Uri soundUri(Context context, String fileName) {
        return getRawUri(context, fileName);
    }

    /**
     * The text of the raw resource for a file name (such as "normal_sounds.json"), or null.
     */
    public static String readResource(Context context, String fileName) {
        int id = getRawId(context, fileName);
        if (id == 0) {
            LogHelper.logDebug(TAG, "no resource for %s", fileName);
            return null;
        }
        try (InputStream input = context.getResources().openRawResource(id)) {
            return new String(AppInfo.readAllBytes(input), "UTF-8");
        } catch (IOException e) {
            LogHelper.logError(TAG, "error reading resource %s", e, fileName);
            return null;
        }
    }
}
