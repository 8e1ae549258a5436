package com.seldeno.messenger.util;

/**
 * Checks of conditions the code relies on; a failed check throws.
 */
public class Assertions {

    public static void assertNotNull(Object object, String message) {
        if (object == null) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void check(Object object, String message) {
        assertNotNull(object, message);
    }
}
