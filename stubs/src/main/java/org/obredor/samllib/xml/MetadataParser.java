/*
 * Replacement for the maker's SAML service-provider library: reads an identity provider's SAML 2.0
 * metadata and picks out what the plug-in stores for it: the IdP SSO descriptor, the DER bytes of
 * its signing certificates, the single sign-on location with its binding, and the single logout
 * location. A document holding several entities (EntitiesDescriptor) gives its first IdP entity.
 */
package org.obredor.samllib.xml;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import net.shibboleth.utilities.java.support.xml.XMLParserException;

import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import obredor.shaded.org.opensaml.core.xml.io.UnmarshallingException;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.saml.common.xml.SAMLConstants;
import obredor.shaded.org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.EntityDescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.Endpoint;
import obredor.shaded.org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.KeyDescriptor;
import obredor.shaded.org.opensaml.security.credential.UsageType;
import obredor.shaded.org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Certificate;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Data;

import org.obredor.samllib.SamlInit;

public class MetadataParser {

    public MetadataParser() {
        SamlInit.ensureInitialized();
    }

    /**
     * The entity the document describes; for an EntitiesDescriptor, the first entity (searched
     * depth first) that has a SAML 2.0 IdP SSO descriptor.
     */
    public EntityDescriptor parse(InputStream in) throws XMLParserException, UnmarshallingException {
        XMLObject root = XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(), in);
        EntityDescriptor entity = null;
        if (root instanceof EntityDescriptor) {
            entity = (EntityDescriptor) root;
        } else if (root instanceof EntitiesDescriptor) {
            entity = firstIdpEntity((EntitiesDescriptor) root);
        }
        if (entity == null) {
            throw new UnmarshallingException("The metadata describes no SAML 2.0 identity provider");
        }
        return entity;
    }

    private static EntityDescriptor firstIdpEntity(EntitiesDescriptor entities) {
        for (EntityDescriptor entity : entities.getEntityDescriptors()) {
            if (entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS) != null) {
                return entity;
            }
        }
        for (EntitiesDescriptor nested : entities.getEntitiesDescriptors()) {
            EntityDescriptor entity = firstIdpEntity(nested);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /** The SAML 2.0 IdP SSO descriptor; an IllegalArgumentException when the entity has none. */
    public IDPSSODescriptor getIDPDescriptorForSaml(EntityDescriptor entity) {
        IDPSSODescriptor descriptor = entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (descriptor == null) {
            throw new IllegalArgumentException("Entity " + entity.getEntityID() + " has no SAML 2.0 IdP SSO descriptor");
        }
        return descriptor;
    }

    /** DER bytes of every certificate in a key descriptor whose use is signing or unspecified. */
    public List<byte[]> getSigningCerts(IDPSSODescriptor descriptor) {
        List<byte[]> certs = new ArrayList<>();
        for (KeyDescriptor key : descriptor.getKeyDescriptors()) {
            if (key.getUse() == UsageType.ENCRYPTION || key.getKeyInfo() == null) {
                continue;
            }
            for (X509Data data : key.getKeyInfo().getX509Datas()) {
                for (X509Certificate cert : data.getX509Certificates()) {
                    try {
                        java.security.cert.X509Certificate parsed = KeyInfoSupport.getCertificate(cert);
                        if (parsed != null) {
                            certs.add(parsed.getEncoded());
                        }
                    } catch (CertificateException e) {
                        throw new IllegalArgumentException("Unreadable signing certificate in the metadata", e);
                    }
                }
            }
        }
        return certs;
    }

    /** The SSO endpoint: the HTTP-Redirect one when listed, else the HTTP-POST one. */
    public IdpSsoLocation getIdpSsoLocation(IDPSSODescriptor descriptor) {
        Endpoint redirect = endpoint(descriptor.getSingleSignOnServices(), SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        if (redirect != null) {
            return new IdpSsoLocation(redirect.getLocation(), false);
        }
        Endpoint post = endpoint(descriptor.getSingleSignOnServices(), SAMLConstants.SAML2_POST_BINDING_URI);
        if (post != null) {
            return new IdpSsoLocation(post.getLocation(), true);
        }
        throw new IllegalArgumentException("The IdP lists no single sign-on service with the HTTP-Redirect or HTTP-POST binding");
    }

    /**
     * The single logout endpoint for the HTTP-Redirect binding (the one this library sends logout
     * messages by), else the HTTP-POST one; null when the IdP lists neither.
     */
    public String getIdpSingleLogoutServiceURL(IDPSSODescriptor descriptor) {
        Endpoint redirect = endpoint(descriptor.getSingleLogoutServices(), SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        if (redirect != null) {
            return redirect.getLocation();
        }
        Endpoint post = endpoint(descriptor.getSingleLogoutServices(), SAMLConstants.SAML2_POST_BINDING_URI);
        return post == null ? null : post.getLocation();
    }

    private static Endpoint endpoint(List<? extends Endpoint> endpoints, String binding) {
        for (Endpoint endpoint : endpoints) {
            if (binding.equals(endpoint.getBinding()) && endpoint.getLocation() != null) {
                return endpoint;
            }
        }
        return null;
    }

    /** Where to send an AuthnRequest, and whether by the HTTP-POST binding (else HTTP-Redirect). */
    public static class IdpSsoLocation {
        private final String location;
        private final boolean postBinding;

        public IdpSsoLocation(String location, boolean postBinding) {
            this.location = location;
            this.postBinding = postBinding;
        }

        public String getLocation() {
            return location;
        }

        public boolean usePostBinding() {
            return postBinding;
        }
    }
}
