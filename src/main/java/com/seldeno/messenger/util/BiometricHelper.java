package com.seldeno.messenger.util;

/**
 * Callbacks of the biometric enrollment that BiometricUtils runs.
 */
public class BiometricHelper {

    public interface EnrollCallback {
        /**
         * @param result true when the user is enrolled for biometric sign-in.
         */
        void onResult(boolean result);
    }
}
