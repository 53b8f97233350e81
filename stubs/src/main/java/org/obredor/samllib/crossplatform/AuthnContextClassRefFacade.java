/*
 * Replacement for the maker's SAML service-provider library: builds an AuthnContextClassRef
 * element holding a class URI, whichever setter the OpenSAML version in use names it by.
 */
package org.obredor.samllib.crossplatform;

import obredor.shaded.org.opensaml.saml.saml2.core.AuthnContextClassRef;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;

import org.obredor.samllib.SamlInit;

public class AuthnContextClassRefFacade {

    private final AuthnContextClassRef authnContextClassRef;

    public AuthnContextClassRefFacade() {
        SamlInit.ensureInitialized();
        authnContextClassRef = new AuthnContextClassRefBuilder().buildObject();
    }

    public void setAuthnContextClassRef(String uri) {
        authnContextClassRef.setURI(uri);
    }

    public AuthnContextClassRef getAuthnContextClassRef() {
        return authnContextClassRef;
    }
}
