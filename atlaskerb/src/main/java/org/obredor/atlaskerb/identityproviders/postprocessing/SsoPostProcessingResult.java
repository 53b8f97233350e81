/*
 * What to do after an identity provider's answer was evaluated: log in to the product, let the
 * browser on anonymously as verified by the IdP, or refuse with a message; and where to go next.
 */
package org.obredor.atlaskerb.identityproviders.postprocessing;

import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;

public class SsoPostProcessingResult {

    public enum ExitCondition {
        SSO_LOGIN, ANONYMOUS_BROWSING, REFUSED
    }

    private final ExitCondition exitCondition;
    private final FederatedIdentityResponseEvaluationResult evaluationResult;
    private final String targetUrl;
    private final String message;

    public SsoPostProcessingResult(ExitCondition exitCondition, FederatedIdentityResponseEvaluationResult evaluationResult,
                                   String targetUrl, String message) {
        this.exitCondition = exitCondition;
        this.evaluationResult = evaluationResult;
        this.targetUrl = targetUrl;
        this.message = message;
    }

    public ExitCondition getExitCondition() {
        return exitCondition;
    }

    public FederatedIdentityResponseEvaluationResult getEvaluationResult() {
        return evaluationResult;
    }

    /** Where the browser goes after the login; null for the start page. */
    public String getTargetUrl() {
        return targetUrl;
    }

    /** Why the login was refused; null otherwise. */
    public String getMessage() {
        return message;
    }
}
