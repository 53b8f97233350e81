/*
 * Coded messages: each starts with its code in brackets, "[KSSO-XXXXXXXXXX] text", so that logs,
 * error pages and support can tell them apart and callers can read the code back.
 */
package org.obredor.atlaskerb.utils;

public final class ErrorUtils {

    private ErrorUtils() {
    }

    public static String createErrorMessage(String code, String message) {
        return "[" + code + "] " + message;
    }

    /** An unchecked failure carrying a coded message. */
    public static class KssoException extends RuntimeException {

        public KssoException(String message) {
            super(message);
        }

        public KssoException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
