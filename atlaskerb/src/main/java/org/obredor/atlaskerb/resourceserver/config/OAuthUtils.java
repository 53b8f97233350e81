/*
 * Checks of a request's Authorization headers for OAuth resource-server logins: whether it has
 * any, whether one carries the plug-in's own form of an access token (the "Bearer" scheme with a
 * JWT, three base64url parts joined by dots), and whether one uses a given scheme. Schemes are
 * compared ignoring case and must be followed by a space and a credential.
 */
package org.obredor.atlaskerb.resourceserver.config;

import com.kantegasso.servlet.http.HttpServletRequestFacade;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class OAuthUtils {

    private static final String AUTHORIZATION = "Authorization";
    private static final Pattern JWT = Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");

    private OAuthUtils() {
    }

    public static boolean requestHasAuthorizationHeader(HttpServletRequestFacade req) {
        return authorizationHeaders(req).stream().anyMatch(StringUtils::isNotBlank);
    }

    public static boolean requestHasKssoJwtAuthHeaderForResourceServer(HttpServletRequestFacade req) {
        return authorizationHeaders(req).stream()
                .map(header -> credentials(header, "Bearer"))
                .anyMatch(token -> token != null && JWT.matcher(token).matches());
    }

    public static boolean requestHasAuthorizationScheme(HttpServletRequestFacade req, String scheme) {
        return StringUtils.isNotBlank(scheme) && authorizationHeaders(req).stream()
                .anyMatch(header -> StringUtils.isNotEmpty(credentials(header, scheme.trim())));
    }

    /** The text after "scheme ", trimmed, or null when the header uses another scheme. */
    private static String credentials(String header, String scheme) {
        String value = StringUtils.trimToEmpty(header);
        if (value.length() > scheme.length() && StringUtils.startsWithIgnoreCase(value, scheme)
                && Character.isWhitespace(value.charAt(scheme.length()))) {
            return value.substring(scheme.length()).trim();
        }
        return null;
    }

    private static List<String> authorizationHeaders(HttpServletRequestFacade req) {
        Enumeration<String> headers = req.getHeaders(AUTHORIZATION);
        return headers == null ? Collections.emptyList() : Collections.list(headers);
    }
}
