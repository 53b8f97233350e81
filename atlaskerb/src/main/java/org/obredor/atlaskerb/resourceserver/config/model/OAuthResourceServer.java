/*
 * One OAuth resource-server configuration: an authorization server whose access tokens (JWTs) the
 * plug-in accepts as logins. It names the token issuer and where the issuer publishes its signing
 * keys (a JWK set URL), the client id and optional custom audience value a token's audience must
 * carry, and an optional Authorization scheme clients use instead of "Bearer". Immutable.
 */
package org.obredor.atlaskerb.resourceserver.config.model;

public final class OAuthResourceServer {

    private final String id;
    private final boolean enabled;
    private final String issuer;
    private final String jwksUrl;
    private final String clientId;
    private final String customAudienceClaimValue;
    private final String fallbackAuthzHeader;

    public OAuthResourceServer(String id, boolean enabled, String issuer, String jwksUrl, String clientId,
                               String customAudienceClaimValue, String fallbackAuthzHeader) {
        this.id = id;
        this.enabled = enabled;
        this.issuer = issuer;
        this.jwksUrl = jwksUrl;
        this.clientId = clientId;
        this.customAudienceClaimValue = customAudienceClaimValue;
        this.fallbackAuthzHeader = fallbackAuthzHeader;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The "iss" a token must carry. */
    public String getIssuer() {
        return issuer;
    }

    /** Where the issuer publishes the keys its tokens are signed with. */
    public String getJwksUrl() {
        return jwksUrl;
    }

    public String getClientId() {
        return clientId;
    }

    /** An audience value matched before the client id; null or blank when not used. */
    public String getCustomAudienceClaimValue() {
        return customAudienceClaimValue;
    }

    /** An Authorization scheme, besides "Bearer", that carries this server's tokens; null or blank when none. */
    public String getFallbackAuthzHeader() {
        return fallbackAuthzHeader;
    }
}
