/*
 * Replacement for the maker's SAML service-provider library: the current time in the type the
 * OpenSAML version in use takes for IssueInstant and the other SAML time attributes (Instant).
 */
package org.obredor.samllib.crossplatform;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public final class SamlTimeUtils {

    private SamlTimeUtils() {
    }

    /** Now, to the millisecond, as SAML time values are written. */
    public static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }
}
