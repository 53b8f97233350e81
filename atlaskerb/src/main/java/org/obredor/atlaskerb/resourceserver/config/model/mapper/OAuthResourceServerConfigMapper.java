/*
 * Turns an OAuth resource-server configuration into its stored JSON form and back, and into the
 * form the admin pages show. The id names the configuration's directory, so a configuration whose
 * id is not a valid resource-server id is refused either way.
 */
package org.obredor.atlaskerb.resourceserver.config.model.mapper;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.obredor.atlaskerb.resourceserver.config.model.dto.OAuthResourceServerConfigDTO;
import org.obredor.atlaskerb.resourceserver.config.model.dto.OAuthResourceServerUiRepresentation;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.springframework.stereotype.Component;

@Component
public class OAuthResourceServerConfigMapper {

    public OAuthResourceServerUiRepresentation asUiRepresentation(OAuthResourceServer server) {
        return new OAuthResourceServerUiRepresentation(server.getId(), server.isEnabled(),
                StringUtils.defaultString(server.getIssuer()), StringUtils.defaultString(server.getJwksUrl()),
                StringUtils.defaultString(server.getClientId()),
                StringUtils.defaultString(server.getCustomAudienceClaimValue()),
                StringUtils.defaultString(server.getFallbackAuthzHeader()));
    }

    public OAuthResourceServerConfigDTO fromJavaConfigToJsonDTO(OAuthResourceServer server) {
        checkId(server.getId());
        OAuthResourceServerConfigDTO dto = new OAuthResourceServerConfigDTO();
        dto.id = server.getId();
        dto.enabled = server.isEnabled();
        dto.issuer = server.getIssuer();
        dto.jwksUrl = server.getJwksUrl();
        dto.clientId = server.getClientId();
        dto.customAudienceClaimValue = server.getCustomAudienceClaimValue();
        dto.fallbackAuthzHeader = server.getFallbackAuthzHeader();
        return dto;
    }

    /** Throws KssoException for a stored configuration without a valid id. */
    public OAuthResourceServer fromJsonDtoToJavaConfig(OAuthResourceServerConfigDTO dto) {
        checkId(dto.id);
        return new OAuthResourceServer(dto.id, dto.enabled, dto.issuer, dto.jwksUrl, dto.clientId,
                dto.customAudienceClaimValue, dto.fallbackAuthzHeader);
    }

    private static void checkId(String id) {
        if (!ResourceServerConfManager.isValidId(id)) {
            throw new ErrorUtils.KssoException(ErrorUtils.createErrorMessage("KSSO-4TQ8WZ1MRE",
                    "An OAuth resource server configuration has a missing or malformed id: " + id));
        }
    }
}
