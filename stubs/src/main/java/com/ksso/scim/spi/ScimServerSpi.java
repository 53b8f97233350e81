/*
 * Replacement for the maker's SCIM server library: what the plug-in asks of the SCIM server that
 * provisions users from an identity provider into one of the host's directories.
 */
package com.ksso.scim.spi;

import com.atlassian.crowd.embedded.api.User;

public interface ScimServerSpi {

    /** The user the identity provider provisioned with this externalId into the directory; null when none. */
    User lookupExistingUserFromIdpExternalId(String idpExternalId, Long directoryId);
}
