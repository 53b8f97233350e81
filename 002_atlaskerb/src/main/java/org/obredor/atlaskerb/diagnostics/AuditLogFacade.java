/*
 * Writes the audit records of logins, successful and failed, with the method used and why a login
 * failed. The records go to the log category org.obredor.atlaskerb.audit (the stand-in hosts have
 * no audit service of their own). A missing username is written as "anonymous".
 */
package org.obredor.atlaskerb.diagnostics;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditLogFacade {

    private static final Logger audit = LoggerFactory.getLogger("org.obredor.atlaskerb.audit");

    public void loginSuccess(String username, AuthMethod authMethod) {
        loginSuccess(username, authMethod.getAlias());
    }

    public void loginFailed(String username, AuthMethod authMethod, String message) {
        loginFailed(username, authMethod.getAlias(), message);
    }

    /** details: how the user logged in, e.g. "SAML with IdP: name, id: x". */
    public void loginSuccess(String username, String details) {
        audit.info("Login succeeded: user={}, {}", name(username), details);
    }

    /** method: e.g. "SAML"; reason: why the login failed. */
    public void loginFailed(String username, String method, String reason) {
        audit.warn("Login failed: user={}, method={}, reason={}", name(username), method, reason);
    }

    private static String name(String username) {
        return StringUtils.defaultIfBlank(username, "anonymous");
    }
}
