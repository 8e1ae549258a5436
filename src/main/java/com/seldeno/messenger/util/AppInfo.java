/*
 * Gathers facts about the installed app and the device, and offers stream and push-data helpers.
 * copyStream is the shared core: readAllBytes buffers a whole stream through it, and readBytes and
 * readFully just call readAllBytes. The version getters all read the package's PackageInfo and
 * return 0 or "" when it cannot be found. As a result, getVersionText and feedback texts never
 * fail on a missing package.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.amsconnectapp.messenger.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Facts about the installed app and the device, and stream helpers.
 */
public class AppInfo {
    private static final String TAG = "AppInfo";

    /**
     * Copies in 8 KiB chunks until read returns -1, then flushes. It never closes either stream,
     * so the caller still owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = input.read(buf)) != -1) {
            output.write(buf, 0, len);
        }
        output.flush();
    }

    public static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyStream(input, output);
        return output.toByteArray();
    }

    public static byte[] readBytes(InputStream input) throws IOException {
        return readAllBytes(input);
    }

    public static byte[] readFully(InputStream input) throws IOException {
        return readAllBytes(input);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logError(TAG, "package info not found", e);
            // Callers treat null as "unknown" and fall back to 0 or "".
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info != null && info.versionName != null) ? info.versionName : "";
    }

    public static String getVersionText(Context context) {
        // The format resource receives the version name first and the numeric code second.
        return context.getString(R.string.app_version_format, getVersionName(context), getVersionCode(context));
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null) {
            return manufacturer;
        }
        // The maker is dropped when the model already starts with it, ignoring case. For example,
        // "Maker" and "maker Phone 2" give "maker Phone 2", while "Maker" and "Phone 2" give
        // "Maker Phone 2". A null model returns the maker, which may itself be null.
        if (manufacturer == null || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Turns the data of a push message into the bundle that NotificationPoster reads.
     */
    public static Bundle fromDataMap(Map<String, String> data) {
        Bundle bundle = new Bundle();
        // A null map gives an empty bundle. Every value goes in with putString, so a null value is
        // stored as a null string.
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }
}
