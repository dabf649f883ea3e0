/*
 * Argument, state and index checks that return the checked value where there is one and throw
 * otherwise. Every failure goes through throwException before it is thrown.
 */
package com.sellerio.sdk.utils;

import java.util.Arrays;

/**
 * Utility methods in the manner of Guava's Preconditions.
 */
public final class Preconditions {

    private Preconditions() {}

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throwException(new IllegalArgumentException());
        }
    }

    /**
     * errorMessage passes through String.valueOf only on failure, so a null message becomes the
     * text "null".
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throwException(new IllegalArgumentException(String.valueOf(errorMessage)));
        }
    }

    /**
     * Throws IllegalArgumentException, not NullPointerException, when the reference is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throwException(new IllegalArgumentException("Argument is null"));
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throwException(new IllegalArgumentException(String.valueOf(errorMessage)));
        }
        return reference;
    }

    /**
     * Both null and the empty string fail; a string of only whitespace passes.
     */
    public static String checkNotEmpty(String string) {
        if (string == null || string.length() == 0) {
            throwException(new IllegalArgumentException("Argument is empty"));
        }
        return string;
    }

    public static void checkState(boolean state) {
        if (!state) {
            throwException(new IllegalStateException());
        }

    }

    public static void checkState(boolean state, Object errorMessage) {
        if (!state) {
            throwException(new IllegalStateException(String.valueOf(errorMessage)));
        }
    }

    /**
     * The valid range is 0 to size - 1: index 3 with size 3 fails with "Invalid index 3, size is
     * 3".
     */
    public static void checkIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throwException(new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size));
        }
    }

    /**
     * desc replaces "Invalid index" as the start of the message.
     */
    public static void checkIndex(int index, int size, String desc) {
        if (index < 0 || index >= size) {
            throwException(new IndexOutOfBoundsException(desc + " " + index + ", size is " + size));
        }
    }

    // Drops the top stack frame (this helper) before throwing.
    private static void throwException(RuntimeException err) {
        final StackTraceElement[] stackTrace = err.getStackTrace();
        // The exception was built inside the check method, so its first frame is that method;
        // removing it makes the trace start at the code that called the check.
        err.setStackTrace(Arrays.copyOfRange(stackTrace, 1, stackTrace.length));
        throw err;
    }
}
