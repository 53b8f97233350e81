/*
 * Replacement for the maker's fingerprint helper: the SHA-1 digest of some bytes (such as a
 * certificate's DER encoding) as lower-case hex, the same for the same bytes.
 */
package com.kantegasso.runtimetrust;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class Fingerprint {

    private Fingerprint() {
    }

    public static String sha1Fingerprint(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }
}
