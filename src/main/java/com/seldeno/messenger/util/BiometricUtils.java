package com.seldeno.messenger.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.Date;

import unnamed.SessionManager;

/**
 * Biometric sign-in: what the device can do and which users have it turned on (kept in UserSettings, kind 0).
 */
public class BiometricUtils {
    private static final String TAG = "BiometricUtils";
    private static final int KIND_BIOMETRICS = 0;

    private static int checkBiometrics(Context context) {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }

    /**
     * Whether the device has biometric hardware.
     */
    public static boolean isSupported(Context context) {
        int status = checkBiometrics(context);
        return status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                && status != BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED;
    }

    public static boolean isEnabled(Context context) {
        return isSupported(context);
    }

    /**
     * Whether a biometric prompt can be shown now (hardware ready and a biometric enrolled).
     */
    public static boolean canAuthenticate(Context context) {
        return checkBiometrics(context) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean isFaceAuthentication(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_FACE)
                && !pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    /**
     * Whether a BiometricPrompt error only means that the user or the system dismissed the prompt.
     */
    public static boolean isCancellationError(int errorCode) {
        return errorCode == BiometricPrompt.ERROR_CANCELED
                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
    }

    public static boolean isEnabledForUser(Context context, String profileId) {
        return UserSettings.isAvailable(context, profileId, KIND_BIOMETRICS);
    }

    public static boolean isBiometricEnabled(Context context, String profileId) {
        return isEnabledForUser(context, profileId);
    }

    public static void clearForUser(Context context, String profileId) {
        UserSettings.clear(context, profileId, KIND_BIOMETRICS);
    }

    public static void clearBiometric(Context context, String profileId) {
        clearForUser(context, profileId);
    }

    private static long secretExpiration(SessionManager store) {
        Date expiration = store.getSecretExpiration();
        if (TextUtils.isEmpty(store.getSecretKey()) || expiration == null) {
            return 0L;
        }
        return expiration.getTime();
    }

    /**
     * Turns biometric re-authentication on or off for the store's user. It stays available until the
     * user's secret sign-in key expires.
     */
    public static void setReauthEnabled(Context context, SessionManager store, boolean enabled) {
        String profileId = store.getProfileId();
        LogHelper.logDebug(TAG, "setReauthEnabled: %s %b", profileId, enabled);
        UserSettings.markPromptSeen(context, profileId, KIND_BIOMETRICS);
        UserSettings.setEnabled(context, profileId, KIND_BIOMETRICS, enabled, enabled ? secretExpiration(store) : 0L);
    }

    /**
     * Enrolls the store's user with the current secret sign-in key; the callback learns whether it worked.
     */
    public static void requestEnrollment(Context context, SessionManager store, BiometricHelper.EnrollCallback callback) {
        long expiration = secretExpiration(store);
        boolean enrolled = canAuthenticate(context) && expiration > System.currentTimeMillis();
        if (enrolled) {
            UserSettings.setEnabled(context, store.getProfileId(), KIND_BIOMETRICS, true, expiration);
        }
        LogHelper.logDebug(TAG, "requestEnrollment: %s %b", store.getProfileId(), enrolled);
        if (callback != null) {
            callback.onResult(enrolled);
        }
    }
}
