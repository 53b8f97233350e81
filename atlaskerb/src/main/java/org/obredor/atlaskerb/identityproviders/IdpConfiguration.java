/*
 * The settings of one identity provider, SAML or OpenID Connect. A configuration is immutable:
 * changes go through IdpConfigurationBuilder and are saved by IdpConfManager, which keeps each one
 * as a JSON file whose "type" names the kind.
 */
package org.obredor.atlaskerb.identityproviders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;

import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = SamlIdpConfiguration.class, name = "saml"),
        @JsonSubTypes.Type(value = OidcIdpConfiguration.class, name = "oidc")
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class IdpConfiguration {

    private String id;
    private String name;
    private boolean enabled;
    /** Logging out of the host also logs out at the IdP. */
    private boolean singleLogoutEnabled;
    /** Who is mailed a link to each new test result, comma-separated; null for no one. */
    private String notificationEmails;
    /** A user the IdP vouches for but who has no account may browse anonymously. */
    private boolean ssoVerifiedAnonymousAccess;
    // Just-in-time provisioning: where unknown users are created and what a login updates.
    private UserNotFoundPolicy userNotFoundPolicy = UserNotFoundPolicy.REJECT;
    private UserUpdateNamePolicy userUpdateNamePolicy = UserUpdateNamePolicy.KEEP_NAME;
    private UserUpdateEmailPolicy userUpdateEmailPolicy = UserUpdateEmailPolicy.KEEP_EMAIL;
    private UserActivatePolicy userActivatePolicy = UserActivatePolicy.KEEP_INACTIVE;
    private Long jitDirectory;
    /** The directory attribute a login's name is looked up by. */
    private UserLookupAttribute userLookupAttribute = UserLookupAttribute.USERNAME;
    /** The provider's own login page is shown again after a logout here, rather than signing in at once. */
    private boolean forcingReLoginAfterLogout;
    private boolean forcingReLoginAfterLogoutForJsm;
    /** The login request names the first known domain as a hosted domain ("hd"). */
    private boolean hostedDomain;
    private List<String> knownDomains = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSingleLogoutEnabled() {
        return singleLogoutEnabled;
    }

    public String getNotificationEmails() {
        return notificationEmails;
    }

    public boolean isSsoVerifiedAnonymousAccess() {
        return ssoVerifiedAnonymousAccess;
    }

    /**
     * The groups from the IdP a just-in-time created user is put in: the distinct, non-blank
     * names, trimmed. (The IdP has no group filter settings yet.)
     */
    public List<String> getFilteredGroupsForUser(String idpUsername, Collection<String> idpGroupNames, HostApp hostApp) {
        return idpGroupNames.stream().filter(StringUtils::isNotBlank).map(String::trim).distinct().collect(Collectors.toList());
    }

    public UserNotFoundPolicy getUserNotFoundPolicy() {
        return userNotFoundPolicy;
    }

    public UserUpdateNamePolicy getUserUpdateNamePolicy() {
        return userUpdateNamePolicy;
    }

    public UserUpdateEmailPolicy getUserUpdateEmailPolicy() {
        return userUpdateEmailPolicy;
    }

    public UserActivatePolicy getUserActivatePolicy() {
        return userActivatePolicy;
    }

    /** The id of the directory users are created in and updated; empty when none is chosen. */
    public Optional<Long> getJitDirectory() {
        return Optional.ofNullable(jitDirectory);
    }

    public boolean isForcingReLoginAfterLogout() {
        return forcingReLoginAfterLogout;
    }

    public boolean isForcingReLoginAfterLogoutForJsm() {
        return forcingReLoginAfterLogoutForJsm;
    }

    public boolean isHostedDomain() {
        return hostedDomain;
    }

    public Collection<String> getKnownDomains() {
        return knownDomains;
    }

    public boolean isSaml() {
        return this instanceof SamlIdpConfiguration;
    }

    public boolean isOidc() {
        return this instanceof OidcIdpConfiguration;
    }

    /** The SHA-1 fingerprint pinned for the provider's metadata or discovery URL, or null. */
    public String getTlsFingerprint() {
        return null;
    }

    public UserLookupAttribute getUserLookupAttribute() {
        return userLookupAttribute;
    }

    public enum AllowCreate {
        TRUE, FALSE, OMIT
    }

    public enum NameIdFormat {
        UNSPECIFIED, EMAIL, PERSISTENT, CUSTOM
    }

    public enum UserLookupAttribute {
        USERNAME("sAMAccountName"), MAIL("mail"), SCIM_IdP_externalId("externalId");

        private final String attributeName;

        UserLookupAttribute(String attributeName) {
            this.attributeName = attributeName;
        }

        /** The directory attribute the lookup searches. */
        public String getAttributeName() {
            return attributeName;
        }
    }

    public enum UserNotFoundPolicy {
        CREATE, REJECT
    }

    public enum UserUpdateNamePolicy {
        UPDATE_NAME, KEEP_NAME
    }

    public enum UserUpdateEmailPolicy {
        UPDATE_EMAIL, KEEP_EMAIL
    }

    public enum UserActivatePolicy {
        ACTIVATE, KEEP_INACTIVE
    }

    public enum Kind {
        GENERIC, AZURE, GOOGLE, GITHUB
    }
}
