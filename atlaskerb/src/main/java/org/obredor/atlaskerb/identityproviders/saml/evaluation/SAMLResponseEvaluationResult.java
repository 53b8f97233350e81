/*
 * The evaluation of a validated SAML response: the username from its assertion, the local account
 * it resolved to, and the code saying how that went.
 */
package org.obredor.atlaskerb.identityproviders.saml.evaluation;

import com.atlassian.crowd.embedded.api.Directory;

import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;

public class SAMLResponseEvaluationResult extends FederatedIdentityResponseEvaluationResult {

    private final ResponseEvaluationCode code;

    public SAMLResponseEvaluationResult(ResponseEvaluationCode code, String searchedUsername, PrincipalEntry principalEntry,
                                        Directory directory) {
        super(searchedUsername, principalEntry, directory);
        this.code = code;
    }

    public ResponseEvaluationCode getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + " " + getSearchedUsername();
    }
}
