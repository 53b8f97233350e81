/*
 * Decides what follows an evaluated login answer. An account that was found, active or not, goes
 * on to the product login (which refuses an inactive one itself); a user without an account is
 * let on anonymously when the IdP allows SSO-verified anonymous access, and refused otherwise, as
 * is an answer that names no user. The target is the relay state, unless that is blank or the
 * test marker.
 */
package org.obredor.atlaskerb.identityproviders.postprocessing;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.postprocessing.SsoPostProcessingResult.ExitCondition;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.springframework.stereotype.Component;

@Component
public class SsoLoginPostProcessor {

    private final ApplicationProperties applicationProperties;

    @Inject
    public SsoLoginPostProcessor(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public SsoPostProcessingResult processSsoLoginAttempt(IdpConfiguration idp, FederatedIdentityResponseEvaluationResult evaluation,
                                                          String relayState) {
        String target = StringUtils.isBlank(relayState) || "test".equals(relayState) ? null : relayState;
        PrincipalEntry entry = evaluation.getResolvedPrincipalEntry();
        if (entry != null && entry.getPrincipal().isPresent()) {
            return new SsoPostProcessingResult(ExitCondition.SSO_LOGIN, evaluation, target, null);
        }
        String username = evaluation.getSearchedUsername();
        if (username == null) {
            return new SsoPostProcessingResult(ExitCondition.REFUSED, evaluation, target, ErrorUtils.createErrorMessage("KSSO-4TQ8WZ1N6C",
                    String.format("Identity provider '%s' sent no username.", idp.getName())));
        }
        if (idp.isSsoVerifiedAnonymousAccess()) {
            return new SsoPostProcessingResult(ExitCondition.ANONYMOUS_BROWSING, evaluation, target, null);
        }
        return new SsoPostProcessingResult(ExitCondition.REFUSED, evaluation, target, ErrorUtils.createErrorMessage("KSSO-7RJX2M0DKE",
                String.format("User %s, sent by identity provider '%s', has no account in %s.", username, idp.getName(),
                        applicationProperties.getDisplayName())));
    }
}
