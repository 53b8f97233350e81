/*
 * The settings of one OpenID Connect identity provider: its kind (a generic provider or one of the
 * well-known ones), whether logins must have used multi-factor authentication, and the TLS
 * certificate fingerprint pinned for its discovery URL.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import io.vavr.control.Option;

import java.util.Locale;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public class OidcIdpConfiguration extends IdpConfiguration {

    private Kind kind = Kind.GENERIC;
    private boolean requireMfa;
    private String tlsFingerprint;

    public Kind getKind() {
        return kind;
    }

    /** GitHub does not tell how the user authenticated, so MFA cannot be required there. */
    public boolean mfaSupported() {
        return kind != Kind.GITHUB;
    }

    public boolean mfaRequired() {
        return requireMfa;
    }

    @Override
    public String getTlsFingerprint() {
        return tlsFingerprint;
    }

    /**
     * The built-in provider preset a well-known kind is handled by, which brings its own MFA
     * check; none for a generic provider, whose ID token's amr claim is checked instead.
     */
    public static Option<String> getOidcLibRepresentation(Kind kind) {
        return kind == null || kind == Kind.GENERIC ? Option.none() : Option.some(kind.name().toLowerCase(Locale.ROOT));
    }
}
