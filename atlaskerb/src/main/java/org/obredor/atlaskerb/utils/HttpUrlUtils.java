/*
 * Static helpers for the HTTP side of the plugin: checking and normalizing redirect targets and
 * URLs, pulling Basic credentials out of Authorization headers, computing request paths relative
 * to the context path, and matching configured endpoint paths against request paths. Most methods
 * are pure functions of their arguments and wrap parsing in vavr Try or Option, so malformed input
 * yields a fallback value (false, null, an empty string or the input itself) instead of an
 * exception. The class holds no state, and request helpers read only from the
 * HttpServletRequestFacade passed in. Endpoint matching runs from matchesEndpoint or
 * matchesPrefixForEndpoint through matchesEquivalentPaths into three independent checks, any one
 * of which is enough.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;
import com.kantegasso.servlet.http.util.FacadeWrappingPolicy;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.Array;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class HttpUrlUtils {

    public static boolean applicationUsesHttps(ApplicationProperties appProps) {
        // A parse failure, a null base URL or a URI without a scheme (getScheme returns null, so
        // the mapTry throws) all end in false; the scheme test ignores case.
        return Try.of(() -> new URI(appProps.getBaseUrl(UrlMode.ABSOLUTE)))
                .mapTry(uri -> uri.getScheme().equalsIgnoreCase("https")).getOrElse(false);
    }

    public static String getTargetLinkUrl(String urlString, String baseUrl) {
        // A null urlString makes the URI constructor throw, so the result is then null, as it is
        // for any link that fails the check for its kind.
        final Try<URI> aURI = Try.of(() -> urlString).mapTry(lTargetLink -> new URI(lTargetLink));
        return aURI.filterTry(anURI -> anURI.isAbsolute() ? validateAbsoluteUri(anURI, baseUrl) : validateRelativeUri(anURI))
                .map(anURI -> anURI.toString()).getOrNull();
    }

    /**
     * @param pathA
     * @param pathB
     * @return true if both paths are the same
     */
    public static boolean pathsAreEqual(String pathA, String pathB) {
        // strip removes any number of leading and trailing slashes, so "/a/b/" equals "a/b", but
        // inner slashes stay, so "a//b" differs from "a/b"; two null paths count as equal.
        var normalizedA = StringUtils.strip(pathA, "/");
        var normalizedB = StringUtils.strip(pathB, "/");

        return StringUtils.equals(normalizedA, normalizedB);
    }

    private static boolean validateAbsoluteUri(URI taintedURI, String baseUrl) {
        return Try.of(() -> taintedURI)
                .mapTry(URI::toURL)
                .filterTry(uri -> Array.of("http", "https").contains(uri.getProtocol()))
                .filterTry(uri -> hasSameOrigin(uri, new URI(baseUrl).toURL()))
                .mapTry(URL::toString)
                .filterTry(anURI -> StringUtils.startsWith(anURI, baseUrl))
                .filterTry(anURI -> !StringUtils.contains(anURI, "javascript:"))
                .filterTry(anURI -> !StringUtils.contains(anURI, "<script"))
                .mapTry(uri -> true)
                .getOrElse(false);
    }

    private static boolean hasSameOrigin(URL url, URL base) {
        return url.getProtocol().equalsIgnoreCase(base.getProtocol())
                && url.getHost().equalsIgnoreCase(base.getHost())
                && effectivePort(url) == effectivePort(base);
    }
    private static int effectivePort(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    private static boolean validateRelativeUri(URI taintedURI) {
        return Try.of(() -> taintedURI)
                .mapTry(uri -> uri.toString())
                .filterTry(anURI -> !StringUtils.startsWith(anURI, "//"))
                .filterTry(anURI -> !StringUtils.contains(anURI, "://"))
                // Example of javascript:alert('Hi!')
                .filterTry(anURI -> !StringUtils.contains(anURI, "javascript:"))
                .filterTry(anURI -> !StringUtils.contains(anURI, "<script"))
                .mapTry(uri -> true)
                .getOrElse(false);
    }

    /**
     * @param url
     * @return true if it is a valid URI (an absolute URI of type 'http' or 'https')
     */
    public static boolean validateURI(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return scheme != null && (scheme.equals("https") || scheme.equals("http"));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * @param maybeUri
     * @return true if is a valid scheme (http, https)
     * @throws URISyntaxException
     * @throws NullPointerException
     */
    public static boolean isValidURI(String maybeUri)  throws URISyntaxException, NullPointerException {

        // Same scheme test as validateURI, but a syntax error or a null argument reaches the
        // caller as an exception.
        URI uri = new URI(maybeUri);
        String scheme = uri.getScheme();
        return scheme != null && (scheme.equals("https") || scheme.equals("http"));
    }

    /**
     * @param taintedURI
     * @return an instance of Try, wrapping tainturedURI. No checks are made to see
     *         if the location is in a valid location.
     */
    public static Try<URI> tryNormalizeURI(String taintedURI) {
        // All whitespace, inner runs included, is removed before parsing, so " /a b/../c " becomes
        // "/ab/../c" and normalizes to "/c"; a null input fails in replaceAll and gives a failed
        // Try.
        return Try.of(() -> taintedURI).
                mapTry(uri -> uri.replaceAll("\\s+", ""))
                .mapTry(URI::new)
                .mapTry(URI::normalize);
    }

    public static String stripPrefixFromUri(String uriPath, String maybePrefix) {
        // A null prefix becomes the empty string, which every path starts with, so the
        // replaceFirst step leaves the path as it was.
        String prefix = Option.of(maybePrefix)
                .getOrElse("");

        // replaceFirst treats the prefix as a regular expression; normalizing and taking getPath
        // then drops any query or fragment, e.g. "/jira/secure/x?y=1" with "/jira" gives
        // "/secure/x"; on any failure the original uriPath is returned.
        return Try.of(() -> uriPath)
                .mapTry(path -> path.startsWith(prefix) ? path.replaceFirst(prefix, "") : path)
                .flatMapTry(HttpUrlUtils::tryNormalizeURI)
                .mapTry(URI::getPath)
                .getOrElse(uriPath);
    }

    public static String addPrefixIfNotInPath(String uriPath, String prefix) {
        // One trailing slash is trimmed, the prefix is prepended unless already present, then the
        // result is normalized and reduced to its path: "/secure/" with "/jira" gives
        // "/jira/secure". A null path or prefix makes a step throw, so uriPath comes back as
        // given.
        return Try.of(() -> uriPath)
                .map(HttpUrlUtils::sanitizeUrlForTrailingSlashes)
                .mapTry(path -> path.startsWith(prefix) ? path : prefix + path)
                .flatMapTry(HttpUrlUtils::tryNormalizeURI)
                .mapTry(URI::getPath)
                .getOrElse(uriPath);
    }

    public static String extractAuthority(String url) {
        return Try.of(() -> new URI(url)).map(URI::getAuthority).getOrElse("");
    }

    public static boolean isRemoteIpValveConfigured() {
        // Detection scans the current thread's stack for any frame whose class name contains
        // "RemoteIpValve", so it can answer true only when called while that frame is still on the
        // stack, i.e. during the request processing it runs in.
        boolean valveIsConfigured = false;
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            if (ste.getClassName().contains("RemoteIpValve")) {
                valveIsConfigured = true;
            }
        }
        return valveIsConfigured;
    }

    public static boolean isSystemAdmin(UserManager userManager, HttpServletRequestFacade request) {
        // Without a logged-in user getRemoteUserKey gives null and the answer is false without
        // asking about admin rights.
        UserKey remoteUser = userManager.getRemoteUserKey(request);
        return remoteUser != null && userManager.isSystemAdmin(remoteUser);
    }

    public static String getInternalPath(String uri, String contextPath){
        // Assumes uri begins with contextPath and cuts that many characters off its front:
        // "/jira/secure/x" with "/jira" gives "/secure/x", and an empty context path keeps the
        // whole URI; a uri shorter than the context path makes substring throw.
        if (uri != null && contextPath != null){
            return uri.substring(contextPath.length());
        }
        return "";
    }


    public static String stripQueryStringFromInternalPath(String internalPath){
        // Keeps everything before the first '?'; a null path throws inside mapTry and is returned
        // as null.
        return Try.of(() -> internalPath).mapTry(path -> path.split("\\?")[0]).getOrElse(internalPath);
    }

    public static String stripQueryStringFromUri(HttpServletRequestFacade request){
        // getRequestURI carries no query string under the servlet API, so the split normally
        // returns it unchanged; on failure getRequestURI is called a second time.
        return Try.of(request::getRequestURI).mapTry(path -> path.split("\\?")[0]).getOrElse(request.getRequestURI());
    }

    public static String getInternalPath(HttpServletRequestFacade req){
        if (req == null){
            return "";
        }
        // Both values come from the request undecoded, so the result may still hold percent
        // escapes and matrix parameters.
        return getInternalPath(req.getRequestURI(), req.getContextPath());
    }

    public static String contextAwarePath(HttpServletRequestFacade req, String path) {
        return ContextAware.of(req).path(path);
    }

    private static boolean isAuthHeaderValueBasic(String authzHeaderValue) {
        // Matches "Basic" case-insensitively at the start only, so "basic xyz" counts and a null
        // value does not.
        return StringUtils.startsWithIgnoreCase(authzHeaderValue, "Basic");
    }

    public static boolean requestHasBasicAuthHeader(HttpServletRequestFacade request) {
        // A request may carry several Authorization values; they are visited in order and the
        // first Basic one decides.
        Enumeration<String> headers = request.getHeaders(HttpHeaders.AUTHORIZATION);

        while (headers.hasMoreElements()) {
            String header = headers.nextElement();

            if (isAuthHeaderValueBasic(header)) {
                return true;
            }
        }

        return false;
    }

    public static String getBasicAuthHeader(HttpServletRequestFacade request) {
        // Same scan as requestHasBasicAuthHeader, returning the first Basic value itself, or null
        // when there is none.
        Enumeration<String> headers = request.getHeaders(HttpHeaders.AUTHORIZATION);

        while (headers.hasMoreElements()) {
            String header = headers.nextElement();

            if (isAuthHeaderValueBasic(header)) {
                return header;
            }
        }

        return null;
    }

    public static Option<Tuple2<String, String>> credentialsWithBasicAuthentication(HttpServletRequestFacade req) {
        var headers = req.getHeaders(HttpHeaders.AUTHORIZATION);
        while (headers.hasMoreElements()) {
            var basic = headers.nextElement();
            // The first Basic value, scheme and encoded body together, is parsed; other values are
            // skipped. Example: "Basic " and the Base64 of "user:pw" become ("user", "pw").
            if (isAuthHeaderValueBasic(basic)) {
                return getCredentialsFromBasicAuthHeader(basic);
            }
        }
        return Option.none();
    }

    public static String appendUriToRequestBaseUrl(HttpServletRequestFacade req, String targetUri) {
        String uriFirst = HttpUrlUtils.extractRequestBaseUrlWithContextPath(req);
        // The base URL already ends with the context path, so drop it from the target URI
        String uriToAppend = targetUri.contains(req.getContextPath())
                ? targetUri.substring(req.getContextPath().length())
                : targetUri;

        return appendUri(uriFirst, uriToAppend);
    }

    /**
     * Appends a relative URI to a base URI. A slash is put between them if neither the base URI ends
     * with a slash nor the relative URI starts with one.
     * @param uriFirst The base URI to append the relative URI to
     * @param uriToAppend The relative URI to be appended to the base URI
     * @return The resulting, merged URI, or an empty string if both are blank
     */
    public static String appendUri(String uriFirst, String uriToAppend) {
        if (StringUtils.isBlank(uriFirst) && StringUtils.isBlank(uriToAppend)) {
            return "";
        }

        return !StringUtils.endsWith(uriFirst, "/") && !StringUtils.startsWith(uriToAppend, "/")
                ? uriFirst + "/" + uriToAppend
                : uriFirst + uriToAppend;

    }

    public static Option<Tuple2<String, String>> credentialsWithBasicAuthSingleHeader(HttpServletRequestFacade request) {
        // getHeader returns only the first Authorization value, unlike
        // credentialsWithBasicAuthentication; a null request gives none.
        return Option.of(request)
                .map(req -> req.getHeader(HttpHeaders.AUTHORIZATION))
                .flatMap(HttpUrlUtils::getCredentialsFromBasicAuthHeader);
    }

    public static Option<String> extractUsernameFromBasicAuthHeader(HttpServletRequestFacade request) {
        return credentialsWithBasicAuthSingleHeader(request).map(Tuple2::_1);
    }

    public static Option<String> extractApiTokenFromBasicAuthHeader(HttpServletRequestFacade request) {
        return credentialsWithBasicAuthSingleHeader(request).map(Tuple2::_2);
    }

    public static Option<Tuple2<String, String>> getCredentialsFromBasicAuthHeader(String authHeader) {
        // The body is everything after the first space, Base64-decoded and read as UTF-8; the
        // username is before the first colon and the password after it, so the password may hold
        // colons. Both are trimmed and a blank username gives none: " alice :a:b" yields ("alice",
        // "a:b"), and "alice:" yields ("alice", "").
        return Option.of(authHeader)
                .filter(HttpUrlUtils::isAuthHeaderValueBasic)
                .map(basicAuthHeader -> StringUtils.substringAfter(basicAuthHeader, " "))
                .map(basicAuthBody -> Base64.decodeBase64(basicAuthBody.getBytes(StandardCharsets.UTF_8)))
                .map(bytes -> StringUtils.toEncodedString(bytes, StandardCharsets.UTF_8))
                .filter(credentials -> credentials.contains(":"))
                .map(credentials -> Tuple.of(StringUtils.substringBefore(credentials, ":"), StringUtils.substringAfter(credentials, ":")))
                .map(tuple -> tuple.map(String::trim, String::trim))
                .filter(tuple -> StringUtils.isNotBlank(tuple._1()));
    }

    public static Option<String> getUsernameFromBasicAuthHeader(HttpServletRequestFacade request) {
        return Option.of(request)
                .map(req -> req.getHeader(HttpHeaders.AUTHORIZATION))
                .flatMap(HttpUrlUtils::getCredentialsFromBasicAuthHeader)
                .map(Tuple2::_1);
    }

    public static Option<String> getUsernameFromBasicAuthHeader(String authHeader) {
        return getCredentialsFromBasicAuthHeader(authHeader)
                .map(Tuple2::_1);
    }

    public static String sanitizeUrlForTrailingSlashes(String url) {
        // Removes exactly one trailing slash, so "a//" becomes "a/"; a null url gives a failed Try
        // and is returned as null.
        return Option.of(url).toTry()
                .mapTry(nonEmptyUrl -> nonEmptyUrl.endsWith("/") ? nonEmptyUrl.substring(0, nonEmptyUrl.length() - 1) : nonEmptyUrl)
                .getOrElse(url);
    }

    public static boolean isValidAndNonEmptyUri(String maybeValidUri){
        // Null, empty or whitespace-only input gives false without parsing; anything else gets the
        // lower-case http or https scheme test of validateURI.
        return Option.of(maybeValidUri)
                .filter(StringUtils::isNotBlank)
                .filter(StringUtils::isNotEmpty)
                .map(HttpUrlUtils::validateURI)
                .getOrElse(false);
    }

    public static String transformToAbsoluteUrl(final String proposedDefaultUrl, final ApplicationProperties applicationProperties) {
        String defaultUrl = proposedDefaultUrl;
        // A blank value is returned unchanged and an already complete URL passes through as given.
        if (StringUtils.isBlank(defaultUrl)) {
            return defaultUrl;
        }
        try {
            new URL(defaultUrl).toURI();
        } catch(MalformedURLException | URISyntaxException e) {
            try {
                defaultUrl = UriBuilder.fromUri(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).path(defaultUrl).build().toURL().toString();
            } catch (MalformedURLException ee) {
                return null;
            }
        }
        return defaultUrl;
    }

    public static InputStream urlToInputStream(String url) {
        // A null or malformed URL, or an IOException while opening, falls back to the empty stream
        // from IOUtils; the caller owns the returned stream and is responsible for closing it.
        return Try.of(() -> url).mapTry(URL::new)
                .mapTry(URL::openStream)
                .orElse(Try.of(IOUtils::getEmptyInputStream))
                .getOrElse(IOUtils.getEmptyInputStream());
    }

    public static String urlEncode(String value) throws UnsupportedEncodingException {
        // Null encodes to "", so only a missing UTF-8 charset could make tryUrlEncode fail; form
        // encoding turns spaces into "+" and "/" into "%2F".
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }
    public static Try<String> tryUrlEncode(String value) {
        return Try.of(() -> HttpUrlUtils.urlEncode(value));
    }

    public static String softUrlEncode(String value){
        return tryUrlEncode(value).getOrElse(value);
    }

    /**
     * Reads a raw request path: removes matrix parameters, URL-decodes percent-encoded bytes
     * and normalizes "." and ".." segments.
     *
     * @param path the raw request path
     * @return the decoded, normalized path
     */
    private static String readRawPathLikeContainer(String path) {
        // A null path gives the empty string before any decoding.
        if (path == null) {
            return "";
        }

        // Drop matrix parameters, and keep a literal "+" from being decoded to a space.
        String decoded = path.replaceAll(";[^/]*", "");
        try {
            // Example: "/a+b;jsessionid=1/%2e%2e/c" loses ";jsessionid=1", decodes to "/a+b/../c"
            // with the "+" kept, and normalizes to "/c"; a bad escape such as "%zz" raises
            // IllegalArgumentException, which the catch absorbs.
            decoded = URLDecoder.decode(decoded.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            // The decoded string keeps its percent-encoded bytes if it cannot be decoded.
        }
        return normalizeDecodedPath(decoded);
    }

    private static String normalizeDecodedPath(String path) {
        // Matrix parameters are stripped again because decoding can reveal new ones, e.g.
        // "/a%3Bx/b" decodes to "/a;x/b" and then becomes "/a/b".
        String decoded = path.replaceAll(";[^/]*", "");

        // Resolve "." and ".." segments, as URL interpretation does.
        List<String> segments = new ArrayList<>();
        // Empty segments from "//" and "." are dropped and a ".." at the root is ignored, so
        // "/a/./b/../../../c" becomes "/c"; the result always starts with "/" and ends with one
        // only when it is exactly "/".
        for (String segment : decoded.split("/")) {
            if ("..".equals(segment)) {
                if (!segments.isEmpty()) {
                    segments.remove(segments.size() - 1);
                }
            } else if (!segment.isEmpty() && !".".equals(segment)) {
                segments.add(segment);
            }
        }
        return "/" + String.join("/", segments);
    }

    private static String readContainerPath(HttpServletRequestFacade req) {
        if (req == null) {
            return "";
        }
        // Servlet path plus path info is what the container already decoded and dispatched; only
        // when both are null or empty is the raw internal path decoded here, and the caller
        // normalizes the result again.
        String path = StringUtils.defaultString(req.getServletPath())
                + StringUtils.defaultString(req.getPathInfo());
        return path.isEmpty() ? readRawPathLikeContainer(getInternalPath(req)) : path;
    }

    /**
     * Returns the path the container dispatched the request to (servlet path plus path info),
     * falling back to the decoded raw internal path, with matrix parameters removed and
     * "." and ".." segments resolved.
     *
     * @param req    the HttpServletRequestFacade
     * @return the internal request path
     */
    public static String getDispatchedInternalPath(HttpServletRequestFacade req) {
        return normalizeDecodedPath(readContainerPath(req));
    }

    /**
     * Reads the raw internal request path, removing matrix parameters, URL-decoding it and
     * normalizing ".." and "." segments.
     *
     * @param req the HttpServletRequestFacade
     * @return the request path
     */
    public static String getRequestedInternalPath(HttpServletRequestFacade req) {
        String rawPath = getInternalPath(req);
        // Always starts from the raw request URI, so the result reflects what the client sent
        // rather than where the container dispatched it.
        return readRawPathLikeContainer(rawPath);
    }

    public static String getEndpointPath(HttpServletRequestFacade req) {
        return RequestPathBuilder.fromRequest(req)
                .convertPluginMappingToLowerCase()
                .removeFileExtension()
                .build();
    }

    public static boolean matchesEndpoint(String configuredUrl, String requestPath) {
        // Exact variant: normalized paths must be equal, and the action check needs equal action
        // segments.
        return matchesEquivalentPaths(configuredUrl, requestPath, String::equals, false);
    }

    public static boolean matchesPrefixForEndpoint(String configuredPrefix, String requestPath) {
        // Prefix variant: the normalized request path must start with the configured one, and
        // configuredIsPrefix lets the action check accept an action that starts with the
        // configured last segment.
        return matchesEquivalentPaths(configuredPrefix, requestPath, String::startsWith, true);
    }

    private static boolean matchesEquivalentPaths(String configuredPath, String requestPath,
                                                  BiPredicate<String, String> comparison,
                                                  boolean configuredIsPrefix) {
        // A null on either side never matches.
        if (configuredPath == null || requestPath == null) {
            return false;
        }

        String requestEndpoint = RequestPathBuilder.from(requestPath)
                .removeFileExtension()
                .build();

        // The checks are tried in order and the first success wins: the request path as given, the
        // same path with its file extension removed, then action-segment matching.
        return matchesAfterServerNormalization(configuredPath, requestPath, comparison)
                || matchesAfterServerNormalization(configuredPath, requestEndpoint, comparison)
                || matchesAction(configuredPath, requestPath, configuredIsPrefix);
    }

    private static boolean matchesAction(String configuredPath, String requestPath, boolean configuredIsPrefix) {
        // REST paths are not matched by their action segment
        String requestAction = RequestPathBuilder.getActionSegment(requestPath);
        // With no action segment in the request, or a configured path under "/rest/", this check
        // never matches.
        if (requestAction == null || configuredPath.startsWith("/rest/")) {
            return false;
        }

        String configuredAction = RequestPathBuilder.getActionSegment(configuredPath);
        // When both sides have an action segment they must be equal, even in prefix mode.
        if (configuredAction != null) {
            return requestAction.equals(configuredAction);
        }

        // Otherwise the text after the configured path's last '/' acts as a prefix for the request
        // action in prefix mode only, so a last segment "View" accepts the action "ViewIssue", and
        // a configured path ending in '/' never matches here.
        String configuredLastSegment = configuredPath.substring(configuredPath.lastIndexOf('/') + 1);
        return configuredIsPrefix && !configuredLastSegment.isEmpty()
                && requestAction.startsWith(configuredLastSegment);
    }

    private static boolean matchesAfterServerNormalization(String configuredPath, String requestPath,
                                                           BiPredicate<String, String> comparison) {
        // If either side's version segment is "latest", both are compared with their versions
        // replaced; otherwise the plain comparison runs after case folding of the plugin mapping.
        return !usesLatestVersion(configuredPath) && !usesLatestVersion(requestPath)
                ? matchesWithPluginMappingInAnyCase(configuredPath, requestPath, comparison)
                : matchesWithLatestAsAnyVersion(configuredPath, requestPath, comparison);
    }

    private static boolean matchesWithPluginMappingInAnyCase(String configuredPath,
                                                             String requestPath,
                                                             BiPredicate<String, String> comparison) {
        String normalizedConfiguredPath = RequestPathBuilder.from(configuredPath)
                .convertPluginMappingToLowerCase()
                .build();
        String normalizedRequestPath = RequestPathBuilder.from(requestPath)
                .convertPluginMappingToLowerCase()
                .build();

        // The request path goes first, so with String::startsWith the request must start with the
        // configured path, not the reverse.
        return comparison.test(normalizedRequestPath, normalizedConfiguredPath);
    }

    private static boolean usesLatestVersion(String path) {
        // Only the exact lower-case "latest" counts; a null version gives false.
        return "latest".equals(RequestPathBuilder.getVersion(path));
    }

    private static boolean matchesWithLatestAsAnyVersion(String configuredPath, String requestPath,
                                                         BiPredicate<String, String> comparison) {
        // Compare both paths with their version segment replaced by "latest"
        String configuredPathAtLatest = RequestPathBuilder.from(configuredPath)
                .convertPluginMappingToLowerCase()
                .replaceVersion("latest")
                .build();
        String requestPathAtLatest = RequestPathBuilder.from(requestPath)
                .convertPluginMappingToLowerCase()
                .replaceVersion("latest")
                .build();

        // Since both sides get the same version, any two versions compare equal once either side
        // uses "latest".
        return comparison.test(requestPathAtLatest, configuredPathAtLatest);
    }

    public static String urlDecode(String value) throws UnsupportedEncodingException{
        // Null decodes to "" and "+" becomes a space here, unlike readRawPathLikeContainer; a
        // malformed escape throws IllegalArgumentException, which tryUrlDecode captures and
        // softUrlDecode turns back into the raw value.
        return value == null ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8.name());
    }
    public static Try<String> tryUrlDecode(String value) {
        return Try.of(() -> HttpUrlUtils.urlDecode(value));
    }
    public static String softUrlDecode(String value){
        return tryUrlDecode(value).getOrElse(value);
    }

    public static String getLastParameter(String parameterName, HttpServletRequestFacade req) {
        String value = null;
        String[] pValues = req.getParameterValues(parameterName);
        if (pValues != null && pValues.length > 0) {
            // For repeated parameters the last value wins, so "?a=1&a=2" gives "2"; a missing
            // parameter gives null.
            value = pValues[pValues.length-1];
        }
        return value;
    }

    public static void keepQueryParameterFromRequest(StringBuffer queryString, String parameterName, HttpServletRequestFacade req) {
        String value = getLastParameter(parameterName, req);
        if (StringUtils.isNotBlank(value)) {
            // The value is appended unencoded, and "?" is used only when the buffer is empty, so
            // the buffer holds just the query part rather than a full URL.
            queryString.append(queryString.length() == 0 ? "?" : "&");
            queryString.append(parameterName).append("=").append(value);
        }
    }

    /**
     * Add the parameter name and value to a query string in a URI
     * @param url the StringBuffer URI. It can be a string with or without query string.
     * @param parameterName the name of the parameter
     * @param parameterValue the value of the parameter, with leading and trailing '?' stripped. It is not encoded
     */
    public static void addParameterToUrlQueryString(StringBuffer url, String parameterName, String parameterValue) {
        if (StringUtils.contains(url, "?")) {
            url.append("&");
        } else {
            url.append("?");
        }

        parameterValue = StringUtils.stripStart(parameterValue, "?");
        parameterValue = StringUtils.stripEnd(parameterValue, "?");

        if (StringUtils.isBlank(parameterValue)) {
            url.append(parameterName);
        } else {
            url.append(parameterName).append("=").append(parameterValue);
        }
    }

    public static boolean querystringHas(String queryStringPart, HttpServletRequestFacade req) {
        // A plain substring test on the raw query string: a null query gives false, and "id=1"
        // also matches "uid=10".
        return StringUtils.contains(req.getQueryString(), queryStringPart);
    }

    public static String extractRequestBaseUrlWithContextPath(HttpServletRequestFacade req) {
        var fullUrl = req.getRequestURL();
        var uri = req.getRequestURI();
        var baseUrl = fullUrl.substring(0, fullUrl.length() - uri.length());
        return StringUtils.deleteWhitespace(baseUrl + req.getContextPath());
    }

    public static void sendSaveSuccess(HttpServletResponseFacade response) throws IOException {
        response.setStatus(200);
        response.getWriter().print("<html>Settings was saved</html>");
    }

    public static void sendSaveError(HttpServletResponseFacade response, Exception e) throws IOException {
        response.setStatus(500);
        // The exception text is HTML-escaped, so markup in a message shows as text in the page.
        response.getWriter().print(String.format("<html>Settings was not saved. Error was:<br> %s</html>", StringEscapeUtils.escapeHtml4(e.toString())));
    }

    public static HttpServletRequestFacade removeAuthHeader(HttpServletRequestFacade request) {
        // Returns a view that hides every Authorization header, matched case-insensitively, from
        // getHeaderNames, getHeaders and getHeader; all other calls reach the wrapped request.
        return new HttpServletRequestFacade(request.getHttpServletRequest(), FacadeWrappingPolicy.KEEP_WRAPPED) {
            // Filled on the first getHeaderNames call and reused afterwards; as a HashSet it keeps
            // no header order.
            private Set<String> headerNameSet = null;

            @Override
            public Enumeration<String> getHeaderNames() {
                if (headerNameSet == null) {
                    headerNameSet = new HashSet<>();
                    Enumeration<String> wrappedHeaderNames = super.getHeaderNames();
                    while (wrappedHeaderNames.hasMoreElements()) {
                        String headerName = wrappedHeaderNames.nextElement();
                        if (!HttpHeaders.AUTHORIZATION.equalsIgnoreCase(headerName)) {
                            headerNameSet.add(headerName);
                        }
                    }
                }
                return Collections.enumeration(headerNameSet);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                if (HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name)) {
                    // An empty enumeration rather than null, so loops such as
                    // requestHasBasicAuthHeader simply see no values.
                    return Collections.emptyEnumeration();
                } else {
                    return super.getHeaders(name);
                }
            }

            @Override
            public String getHeader(String name) {
                if (HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name)) {
                    return null;
                } else {
                    return super.getHeader(name);
                }
            }
        };
    }

    public static boolean servernameEquals(String oneUriString, String anotherUriString) {
        var oneUri = Try.of(() -> new URI(oneUriString)).getOrNull();
        var anotherUri = Try.of(() -> new URI(anotherUriString)).getOrNull();

        // A parse failure on either side gives false, as does a URI without a host, such as a
        // relative path.
        if (oneUri == null || anotherUri == null){
            return false;
        }
        if (oneUri.getHost() == null || anotherUri.getHost() == null) {
            return false;
        }
        var oneServerNameWithPort = oneUri.getHost() + (oneUri.getPort() > -1 ? ":" + oneUri.getPort() : "");
        var anotherServerNameWithPort = anotherUri.getHost() + (anotherUri.getPort() > -1 ? ":" + anotherUri.getPort() : "");
        return oneServerNameWithPort.equalsIgnoreCase(anotherServerNameWithPort);
    }

    public static String turnConsecutiveSlashesIntoSingleSlash(String url) {
        return url.replaceAll("(?<!https?:)/{2,}", "/");
    }
}
