/*
 * The outcome of one intercept: its exit condition, who it was about and how, a message for the
 * logs, and what it needs the filter to do: a response of its own to write (a challenge or an
 * error), a redirect target, or the request to pass down the chain (which may carry the user).
 */
package org.obredor.atlaskerb.intercept.model;

import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.security.Principal;

public final class InterceptResult {

    /** Writes what the result itself answers. */
    @FunctionalInterface
    public interface ResponseWriter {
        void write(HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException;
    }

    private static final ResponseWriter NOTHING = (req, res) -> { };

    private final InterceptExitCondition type;
    private final AuthMethod authMethod;
    private final String message;
    private final Option<String> maybeUsername;
    private final Option<Principal> maybePrincipal;
    private final Option<String> maybeRedirectTarget;
    private final Option<Integer> maybeFailedLoginAttempts;
    private final ResponseWriter writer;
    private final HttpServletRequestFacade requestToPass;

    private InterceptResult(InterceptExitCondition type, AuthMethod authMethod, String message, String username,
                            Principal principal, String redirectTarget, Integer failedLoginAttempts,
                            ResponseWriter writer, HttpServletRequestFacade requestToPass) {
        this.type = type;
        this.authMethod = authMethod;
        this.message = message;
        this.maybeUsername = Option.of(username);
        this.maybePrincipal = Option.of(principal);
        this.maybeRedirectTarget = Option.of(redirectTarget);
        this.maybeFailedLoginAttempts = Option.of(failedLoginAttempts);
        this.writer = writer;
        this.requestToPass = requestToPass;
    }

    public static InterceptResult nextIntercept() {
        return new InterceptResult(InterceptExitCondition.NEXT_INTERCEPT, null, "Deferred to the next intercept", null, null, null, null, NOTHING, null);
    }

    public static InterceptResult passDown(String message) {
        return new InterceptResult(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN, null, message, null, null, null, null, NOTHING, null);
    }

    /** The chain goes on with the given request, for example one that carries the logged-in user. */
    public static InterceptResult loginSuccess(Principal principal, AuthMethod authMethod, String message,
                                               Integer failedLoginAttempts, HttpServletRequestFacade requestToPass) {
        return new InterceptResult(InterceptExitCondition.LOGIN_SUCCESS, authMethod, message, principal.getName(), principal, null,
                failedLoginAttempts, NOTHING, requestToPass);
    }

    public static InterceptResult loginFailed(String username, AuthMethod authMethod, String message, ResponseWriter writer) {
        return new InterceptResult(InterceptExitCondition.LOGIN_FAILED, authMethod, message, username, null, null, null, writer, null);
    }

    public static InterceptResult dispatchToLogin(String message, ResponseWriter writer) {
        return new InterceptResult(InterceptExitCondition.DISPATCH_TO_LOGIN, null, message, null, null, null, null, writer, null);
    }

    public static InterceptResult blockRestRequest(String message) {
        return new InterceptResult(InterceptExitCondition.BLOCK_REST_REQUEST, null, message, null, null, null, null, NOTHING, null);
    }

    public static InterceptResult redirect(String target, String message) {
        return new InterceptResult(InterceptExitCondition.SEND_REDIRECT, null, message, null, null, target, null, NOTHING, null);
    }

    public InterceptExitCondition getType() {
        return type;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public String getMessage() {
        return message;
    }

    public Option<String> getMaybeUsername() {
        return maybeUsername;
    }

    public Option<Principal> getMaybePrincipal() {
        return maybePrincipal;
    }

    public Option<String> getMaybeRedirectTarget() {
        return maybeRedirectTarget;
    }

    public Option<Integer> getMaybeFailedLoginAttempts() {
        return maybeFailedLoginAttempts;
    }

    /** Writes the result's own response, if it has one. */
    public Try<Void> writeRequestAndResponse(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        return Try.run(() -> writer.write(req, res));
    }

    /** Continues the chain, with the result's own request where it has one. */
    public Try<Void> doFilter(HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain) {
        return Try.run(() -> chain.doFilterKsso(requestToPass != null ? requestToPass : req, res));
    }

    @Override
    public String toString() {
        return "InterceptResult{" + type + (authMethod == null ? "" : ", " + authMethod)
                + maybeUsername.map(u -> ", user " + u).getOrElse("") + ", " + message + "}";
    }
}
