/*
 * The protocol a user logged in with, which decides where the browser returns after logout.
 */
package org.obredor.atlaskerb.saml.logout;

public enum Protocol {
    SAML, OIDC
}
