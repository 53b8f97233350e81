/*
 * Replacement for the maker's SAML service-provider library: makes IDs for outgoing SAML messages.
 * Each is "_" followed by 160 random bits in hex, so it is unique, unguessable and a valid xs:ID.
 */
package org.obredor.samllib;

import java.security.SecureRandom;

public class IdGenerator {

    private final SecureRandom random = new SecureRandom();

    public String next() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder("_");
        for (byte b : bytes) {
            id.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return id.toString();
    }
}
