/*
 * Writes login successes and failures to the host's log as audit records, under the logger
 * "atlaskerb.audit", with the user (or "anonymous") and how the login was tried.
 */
package org.obredor.atlaskerb.diagnostics;

import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditLogFacade {

    private static final Logger audit = LoggerFactory.getLogger("atlaskerb.audit");

    public void loginSuccess(String username, AuthMethod authMethod) {
        loginSuccess(username, alias(authMethod));
    }

    public void loginSuccess(String username, String details) {
        audit.info("Login succeeded for {}: {}", username, details);
    }

    public void loginFailed(String username, AuthMethod authMethod, String message) {
        loginFailed(username, alias(authMethod), message);
    }

    public void loginFailed(String username, String method, String reason) {
        audit.warn("Login failed for {} with {}: {}", username, method, reason);
    }

    private static String alias(AuthMethod authMethod) {
        return authMethod == null ? "no method" : authMethod.getAlias();
    }
}
