/*
 * The main filter's KERBEROS intercept. On a request the host maps for Kerberos, while Kerberos is
 * enabled with a keytab and the user has not opted out (nokerberos in the query, the
 * nokerberosSession session flag, a user agent disabled for Kerberos), it either challenges the
 * browser (401 with "WWW-Authenticate: Negotiate" while the host's login handling goes on) or
 * accepts the SPNEGO/Kerberos token of "Authorization: Negotiate" with the JDK's GSS-API, using the
 * keytab in the Kerberos home directory, and logs in the user the client principal resolves to.
 */
package org.obredor.atlaskerb.kerberos;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Try;

import java.io.File;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosAuthenticator {

    private static final Logger log = LoggerFactory.getLogger(KerberosAuthenticator.class);

    /** The session flag the main filter sets from "nokerberosSession" in the query. */
    static final String NO_KERBEROS_SESSION = "nokerberosSession";
    private static final String NEGOTIATE = "Negotiate";
    /** An NTLM message starts with "NTLMSSP" and a zero byte; browsers send one when they have no ticket. */
    private static final byte[] NTLM_SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};
    private static final Oid SPNEGO = oid("1.3.6.1.5.5.2");
    private static final Oid KRB5 = oid("1.2.840.113554.1.2.2");

    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;

    public KerberosAuthenticator(KerbConfManager kerbConfManager, UserLookupService userLookupService, HostApp hostApp) {
        this.kerbConfManager = kerbConfManager;
        this.userLookupService = userLookupService;
        this.hostApp = hostApp;
    }

    public InterceptResult intercept(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        if (!applies(req, res)) {
            return InterceptResult.nextIntercept();
        }
        String authorization = StringUtils.trimToNull(req.getHeader("Authorization"));
        if (authorization == null) {
            return InterceptResult.dispatchToLogin("Kerberos: challenging the client for a ticket", (q, r) -> {
                r.setStatus(401);
                r.setHeader("WWW-Authenticate", NEGOTIATE);
            });
        }
        if (!NEGOTIATE.equalsIgnoreCase(StringUtils.substringBefore(authorization, " "))) {
            return InterceptResult.nextIntercept();
        }
        byte[] token = Try.of(() -> Base64.getDecoder().decode(StringUtils.substringAfter(authorization, " ").trim()))
                .getOrElse(new byte[0]);
        if (token.length == 0) {
            return tokenRefused("Kerberos: the Negotiate header holds no token");
        }
        if (token.length >= NTLM_SIGNATURE.length && Arrays.equals(NTLM_SIGNATURE, Arrays.copyOf(token, NTLM_SIGNATURE.length))) {
            return tokenRefused("Kerberos: the client sent an NTLM token, not a Kerberos ticket");
        }
        Try<String> clientPrincipal = acceptToken(token);
        if (clientPrincipal.isFailure()) {
            log.debug("Kerberos token refused", clientPrincipal.getCause());
            // A PrivilegedActionException has no message of its own; its cause says why.
            Throwable reason = clientPrincipal.getCause().getCause() != null ? clientPrincipal.getCause().getCause() : clientPrincipal.getCause();
            return tokenRefused(ErrorUtils.createErrorMessage("KSSO-Q7N2V4K8XD",
                    "Kerberos: the token could not be accepted: " + reason.getMessage()));
        }
        return login(clientPrincipal.get(), req);
    }

    /** Kerberos on, a keytab, a request the host maps for Kerberos, and no opt-out. */
    private boolean applies(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        if (!kerbConfManager.isKerberosEnabled() || !kerbConfManager.isKeytabConfigured()) {
            return false;
        }
        String path = HttpUrlUtils.getInternalPath(req);
        if (!hostApp.isRequestMapped(req, path) && !hostApp.shouldTryKerberosForRest(req, path)) {
            return false;
        }
        HttpSession session = req.getSession(false);
        return !StringUtils.contains(req.getQueryString(), "nokerberos")
                && (session == null || session.getAttribute(NO_KERBEROS_SESSION) == null)
                && !kerbConfManager.isKerberosDisabledUserAgent(req.getHeader("User-Agent"))
                && !hostApp.shouldLoginManually(req, res);
    }

    /** The client principal's user, when found, active and let through by the Kerberos permission settings. */
    private InterceptResult login(String clientPrincipal, HttpServletRequestFacade req) {
        PrincipalEntry entry = Try.of(() -> userLookupService.lookupUserForKerberos(clientPrincipal, true))
                .onFailure(e -> log.warn(ErrorUtils.createErrorMessage("KSSO-3HZ8RM1TQB", "Kerberos: user lookup failed for " + clientPrincipal), e))
                .getOrElse(() -> new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND));
        if (entry.getUserState() != PrincipalEntry.UserState.FOUND || entry.getPrincipal().isEmpty()) {
            return userRefused(clientPrincipal, "Kerberos: no active user for " + clientPrincipal + " (" + entry.getUserState() + ")");
        }
        Principal user = entry.getPrincipal().get();
        // The mode (allow or block list) in getKerberosUserPermissionGroup picks how the one group list is read.
        if (kerbConfManager.isKerberosForSomeUsersOnly() && !userLookupService.isUserInAllowedDirectoryOrGroup(
                userLookupService.getDirectoriesAllowingKerberosLogin(), hostApp, kerbConfManager.getKerberosUserPermissionGroups(),
                kerbConfManager.getKerberosUserPermissionGroups(), user.getName(), AuthMethod.KERBEROS)) {
            return userRefused(user.getName(), "Kerberos: " + user.getName() + " may not log in with Kerberos");
        }
        return InterceptResult.loginSuccess(user, AuthMethod.KERBEROS, "Kerberos ticket for " + clientPrincipal, null, null);
    }

    /** A token that fails: the host's login handling goes on without a new challenge. */
    private InterceptResult tokenRefused(String message) {
        kerbConfManager.getStats().failure();
        return InterceptResult.dispatchToLogin(message, (q, r) -> { });
    }

    /**
     * A valid ticket for a user who may not log in: the login form again, without Kerberos, on a
     * page that shows it; a plain 401 to other clients.
     */
    private InterceptResult userRefused(String username, String message) {
        kerbConfManager.getStats().failure();
        return InterceptResult.loginFailed(username, AuthMethod.KERBEROS, message, (q, r) -> {
            if (hostApp.isPageWithLoginForm(q)) {
                r.sendRedirect(q.getRequestURI() + "?" + (q.getQueryString() == null ? "" : q.getQueryString() + "&") + "nokerberos");
            } else {
                r.sendError(401, "Kerberos login failed");
            }
        });
    }

    /** The client principal's name, e.g. bob@EXAMPLE.COM, from a complete one-leg SPNEGO or Kerberos token. */
    private Try<String> acceptToken(byte[] token) {
        return keytab().mapTry(keytab -> {
            Subject subject = new Subject();
            new LoginContext("", subject, null, acceptorConfiguration(keytab.getPath(), kerbConfManager.getKerberosServicePrincipal())).login();
            return Subject.doAs(subject, (PrivilegedExceptionAction<String>) () -> {
                GSSManager manager = GSSManager.getInstance();
                GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        new Oid[] {SPNEGO, KRB5}, GSSCredential.ACCEPT_ONLY);
                GSSContext context = manager.createContext(credential);
                try {
                    context.acceptSecContext(token, 0, token.length);
                    if (!context.isEstablished()) {
                        throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "the token needs another round trip");
                    }
                    return context.getSrcName().toString();
                } finally {
                    context.dispose();
                    credential.dispose();
                }
            });
        });
    }

    /** The configured keytab, relative to the Kerberos home directory unless absolute. */
    private Try<File> keytab() {
        File keytab = new File(kerbConfManager.getKeytabFile());
        File file = keytab.isAbsolute() ? keytab : new File(hostApp.getHomeDirectory(), kerbConfManager.getKeytabFile());
        return file.isFile() ? Try.success(file)
                : Try.failure(new IllegalStateException(ErrorUtils.createErrorMessage("KSSO-W5C9JD2LRE", "No keytab at " + file)));
    }

    /** Logs the service in from the keytab, without contacting the KDC; "*" takes any principal in it. */
    private static Configuration acceptorConfiguration(String keytab, String servicePrincipal) {
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab, "storeKey", "true",
                "isInitiator", "false", "doNotPrompt", "true", "principal", StringUtils.defaultIfBlank(servicePrincipal, "*"));
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
    }

    private static Oid oid(String value) {
        return Try.of(() -> new Oid(value)).get();
    }
}
