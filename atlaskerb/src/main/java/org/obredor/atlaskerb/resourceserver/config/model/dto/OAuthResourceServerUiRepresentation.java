/*
 * An OAuth resource-server configuration as the admin pages show and edit it: every value as
 * text, with blanks for values not set.
 */
package org.obredor.atlaskerb.resourceserver.config.model.dto;

/**
 * Holds one resource-server configuration's values, set once in the constructor and only read
 * through getters. OAuthResourceServerConfigMapper.asUiRepresentation builds it, turning each null
 * text value into an empty string but passing the id and the enabled flag through as they are.
 */
public class OAuthResourceServerUiRepresentation {

    /**
     * Not defaulted by the mapper, so this is null whenever the source configuration's id is.
     */
    private final String id;
    private final boolean enabled;
    private final String issuer;
    private final String jwksUrl;
    private final String clientId;
    /**
     * Empty rather than null when built by the mapper from a configuration without a custom
     * audience value.
     */
    private final String customAudienceClaimValue;
    private final String fallbackAuthzHeader;

    public OAuthResourceServerUiRepresentation(String id, boolean enabled, String issuer, String jwksUrl,
                                               String clientId, String customAudienceClaimValue,
                                               String fallbackAuthzHeader) {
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

    public String getIssuer() {
        return issuer;
    }

    public String getJwksUrl() {
        return jwksUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCustomAudienceClaimValue() {
        return customAudienceClaimValue;
    }

    public String getFallbackAuthzHeader() {
        return fallbackAuthzHeader;
    }
}
