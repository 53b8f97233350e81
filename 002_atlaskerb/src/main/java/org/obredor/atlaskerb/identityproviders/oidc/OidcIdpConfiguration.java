/*
 * The settings of one OpenID Connect identity provider.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public class OidcIdpConfiguration extends IdpConfiguration {
}
