/*
 * Finds the local account a validated SAML response logs in: the username is the NameID of its
 * (first) assertion, looked up over the active user directories by the IdP's lookup attribute and
 * user-not-found policy. The first active account found wins; otherwise an inactive one is
 * reported, or that there is none.
 */
package org.obredor.atlaskerb.identityproviders.saml.evaluation;

import java.util.List;

import javax.inject.Inject;

import obredor.shaded.org.opensaml.saml.saml2.core.Assertion;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SAMLResponseEvaluator {

    private static final Logger log = LoggerFactory.getLogger(SAMLResponseEvaluator.class);

    private final UserLookupService userLookupService;

    @Inject
    public SAMLResponseEvaluator(UserLookupService userLookupService) {
        this.userLookupService = userLookupService;
    }

    /** addDefaultGroups: a user found is also put in the groups the settings add on login. */
    public SAMLResponseEvaluationResult evaluate(SamlIdpConfiguration idp, SamlResponseValidationResult result, boolean addDefaultGroups) {
        List<Assertion> assertions = result.getAssertions();
        Assertion assertion = assertions.isEmpty() ? null : assertions.get(0);
        String username = assertion == null || assertion.getSubject() == null || assertion.getSubject().getNameID() == null
                ? null : StringUtils.trimToNull(assertion.getSubject().getNameID().getValue());
        if (username == null) {
            return new SAMLResponseEvaluationResult(ResponseEvaluationCode.USERNAME_MISSING, null, null, null);
        }

        UsernameSearchResult inactive = null;
        for (UsernameSearchResult found : userLookupService.searchUserAccount(username, idp.getUserNotFoundPolicy(),
                idp.getUserLookupAttribute(), addDefaultGroups)) {
            PrincipalEntry entry = found.getPrincipalEntry();
            if (entry != null && entry.getUserState() == PrincipalEntry.UserState.FOUND && found.getUserProfile() != null) {
                return new SAMLResponseEvaluationResult(ResponseEvaluationCode.SUCCESS, username, entry, found.getDirectory());
            }
            if (entry != null && entry.getUserState() == PrincipalEntry.UserState.INACTIVE && inactive == null) {
                inactive = found;
            }
        }
        if (inactive != null) {
            return new SAMLResponseEvaluationResult(ResponseEvaluationCode.USER_INACTIVE, username, inactive.getPrincipalEntry(),
                    inactive.getDirectory());
        }
        log.debug("No account for {} from SAML IdP {}", username, idp.getId());
        return new SAMLResponseEvaluationResult(ResponseEvaluationCode.USER_NOT_FOUND, username, null, null);
    }
}
