/*
 * The stored form of an OAuth resource-server configuration: the JSON file
 * resource_server/<id>/oauth_resource_server.json, read and written by Jackson through its fields.
 */
package org.obredor.atlaskerb.resourceserver.config.model.dto;

public class OAuthResourceServerConfigDTO {

    public String id;
    public boolean enabled;
    public String issuer;
    public String jwksUrl;
    public String clientId;
    public String customAudienceClaimValue;
    public String fallbackAuthzHeader;
}
