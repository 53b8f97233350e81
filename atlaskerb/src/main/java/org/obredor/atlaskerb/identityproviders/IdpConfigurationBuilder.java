/*
 * Makes a changed copy of an identity provider's configuration: start from the stored one, set the
 * fields that change, and build a new configuration to save.
 */
package org.obredor.atlaskerb.identityproviders;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.utils.ErrorUtils;

public final class IdpConfigurationBuilder {

    /**
     * One mapper both writes a configuration to a tree and reads it back, so both directions use
     * the same Jackson settings: any field, no getters, and the "type" property.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private IdpConfigurationBuilder() {
    }

    public static Saml of(SamlIdpConfiguration configuration) {
        // The tree keeps the stored "type" name "saml", which build needs to pick the subclass
        // again.
        return new Saml(MAPPER.valueToTree(configuration));
    }

    /** Works on the configuration's stored form, field by field. */
    public static final class Saml {

        /**
         * Each setter changes this tree in place and returns the same builder, so calls chain
         * before one build.
         */
        private final ObjectNode fields;

        private Saml(ObjectNode fields) {
            this.fields = fields;
        }

        public Saml setIdpUrl(String idpUrl) {
            fields.put("idpUrl", idpUrl);
            return this;
        }

        public Saml setUsePostBinding(boolean usePostBinding) {
            fields.put("usePostBinding", usePostBinding);
            return this;
        }

        public Saml setIdpSingleLogoutServiceURL(String url) {
            fields.put("idpSingleLogoutServiceURL", url);
            return this;
        }

        public Saml setSigningCerts(List<byte[]> signingCerts) {
            // putArray replaces any certificate list already in the tree, and each certificate is
            // added as a binary node.
            ArrayNode certs = fields.putArray("signingCerts");
            signingCerts.forEach(certs::add);
            return this;
        }

        public Saml setIdpEntityId(String idpEntityId) {
            fields.put("idpEntityId", idpEntityId);
            return this;
        }

        public SamlIdpConfiguration build() {
            try {
                // A key that matches no field makes the default mapper fail, and that failure
                // surfaces as a KssoException.
                return (SamlIdpConfiguration) MAPPER.treeToValue(fields, IdpConfiguration.class);
            } catch (Exception e) {
                throw new ErrorUtils.KssoException("Could not build the SAML configuration", e);
            }
        }
    }
}
