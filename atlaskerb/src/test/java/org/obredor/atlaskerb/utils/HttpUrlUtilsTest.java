/*
 * The URL and path utilities' jobs, through their public calls: redirect targets, Basic
 * credentials, reading request paths, endpoint matching and RequestPathBuilder.
 */
package org.obredor.atlaskerb.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.Tuple;
import io.vavr.control.Option;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * No host runs here. Each request is a Spring mock request wrapped in HttpServletRequestFacade.
 */
class HttpUrlUtilsTest {

    /**
     * The base that redirect targets are compared with: https, host bb.example.com, the default
     * port and context /ctx.
     */
    private static final String BASE = "https://bb.example.com/ctx";

    /**
     * Builds an Authorization value: "Basic " followed by the Base64 of the UTF-8 bytes.
     */
    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The mock keeps the URI exactly as given, so the path tests see the raw ";", "%2e" and "+"
     * characters.
     */
    private static HttpServletRequestFacade request(String uri, String servletPath) {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", uri);
        req.setContextPath("/ctx");
        req.setServletPath(servletPath);
        return HttpServletRequestFacade.of(req);
    }

    @Test
    void redirectTargetsKeepSameOriginAndRelativeLinksOnly() {
        // Accepted targets are an absolute URL with the base's scheme, host and port, and a
        // relative path.
        assertEquals(BASE + "/projects?x=1", HttpUrlUtils.getTargetLinkUrl(BASE + "/projects?x=1", BASE));
        assertEquals("/ctx/repos", HttpUrlUtils.getTargetLinkUrl("/ctx/repos", BASE));
        // The following targets are refused: another host, another port, plain http, a
        // protocol-relative URL, a javascript: scheme, javascript: inside the query, a "<" in the
        // query, and null.
        assertNull(HttpUrlUtils.getTargetLinkUrl("https://evil.example.com/ctx/projects", BASE));
        assertNull(HttpUrlUtils.getTargetLinkUrl("https://bb.example.com:8443/ctx/projects", BASE));
        assertNull(HttpUrlUtils.getTargetLinkUrl("http://bb.example.com/ctx/projects", BASE));
        assertNull(HttpUrlUtils.getTargetLinkUrl("//evil.example.com/ctx", BASE));
        assertNull(HttpUrlUtils.getTargetLinkUrl("javascript:alert(1)", BASE));
        assertNull(HttpUrlUtils.getTargetLinkUrl(BASE + "/a?next=javascript:alert(1)", BASE));
        assertNull(HttpUrlUtils.getTargetLinkUrl("/ctx/a?x=<script", BASE));
        assertNull(HttpUrlUtils.getTargetLinkUrl(null, BASE));
    }

    @Test
    void basicCredentialsAreSplitAtTheFirstColonAndNeedAUsername() {
        // Worked case: " alice :pa:ss:word" splits at the first colon only. The username is
        // trimmed to "alice" and the password keeps its colons.
        assertEquals(Option.of(Tuple.of("alice", "pa:ss:word")),
                HttpUrlUtils.getCredentialsFromBasicAuthHeader(basic(" alice :pa:ss:word")));
        // An empty password is accepted, but a blank username is not.
        assertEquals(Option.of(Tuple.of("alice", "")), HttpUrlUtils.getCredentialsFromBasicAuthHeader(basic("alice:")));
        assertTrue(HttpUrlUtils.getCredentialsFromBasicAuthHeader(basic("  :secret")).isEmpty());
        // A value with no colon cannot be split and gives nothing, as does a non-Basic scheme or
        // null.
        assertTrue(HttpUrlUtils.getCredentialsFromBasicAuthHeader(basic("nocolon")).isEmpty());
        assertTrue(HttpUrlUtils.getCredentialsFromBasicAuthHeader("Bearer abc").isEmpty());
        assertTrue(HttpUrlUtils.getCredentialsFromBasicAuthHeader(null).isEmpty());
    }

    @Test
    void basicCredentialsComeFromTheFirstBasicHeaderValue() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        // Three header values: Bearer first, then bob and eve. The full reader skips Bearer and
        // takes bob, the first Basic value.
        req.addHeader("Authorization", "Bearer xyz");
        req.addHeader("Authorization", basic("bob:pw"));
        req.addHeader("Authorization", basic("eve:pw"));
        HttpServletRequestFacade facade = HttpServletRequestFacade.of(req);
        assertEquals(Option.of(Tuple.of("bob", "pw")), HttpUrlUtils.credentialsWithBasicAuthentication(facade));
        // The single-header form reads the first value only, which is not Basic.
        assertTrue(HttpUrlUtils.credentialsWithBasicAuthSingleHeader(facade).isEmpty());

        MockHttpServletRequest single = new MockHttpServletRequest();
        single.addHeader("Authorization", basic("carol:pw"));
        assertEquals(Option.of(Tuple.of("carol", "pw")), HttpUrlUtils.credentialsWithBasicAuthentication(HttpServletRequestFacade.of(single)));
        // The username-only call reads the same header and returns just "alice"'s counterpart
        // here, "carol".
        assertEquals(Option.of("carol"), HttpUrlUtils.getUsernameFromBasicAuthHeader(HttpServletRequestFacade.of(single)));
    }

    @Test
    void dispatchedPathComesFromTheContainerAndRequestedPathFromTheRawUri() {
        // The dispatched path is the container's servlet path "/login". The raw URI's
        // ";jsessionid" and "/.." are not read.
        HttpServletRequestFacade dispatched = request("/ctx/x;jsessionid=1/../login", "/login");
        assertEquals("/login", HttpUrlUtils.getDispatchedInternalPath(dispatched));

        // Worked case: /ctx is cut off, ";a=b" is dropped, %2e%2e decodes to ".." and cancels
        // "projects". That gives /admin/a+b, with "+" left as is.
        HttpServletRequestFacade raw = request("/ctx/projects;a=b/%2e%2e/admin/a+b", "");
        assertEquals("/admin/a+b", HttpUrlUtils.getRequestedInternalPath(raw));
        // With no servlet path or path info the dispatched path falls back to the raw one.
        assertEquals("/admin/a+b", HttpUrlUtils.getDispatchedInternalPath(raw));
        // Two ".." segments under the root cannot go above it, so the path stops at "/".
        assertEquals("/", HttpUrlUtils.getRequestedInternalPath(request("/ctx/%2e%2e/%2e%2e", "")));
    }

    @Test
    void endpointsMatchAcrossVersionsCaseExtensionsAndActionCommands() {
        // "latest" matches any numbered version in either direction, but two different numbers do
        // not match.
        assertTrue(HttpUrlUtils.matchesEndpoint("/rest/api/latest/issue", "/rest/api/2/issue"));
        assertTrue(HttpUrlUtils.matchesEndpoint("/rest/api/2/issue", "/rest/api/latest/issue"));
        assertFalse(HttpUrlUtils.matchesEndpoint("/rest/api/2/issue", "/rest/api/3/issue"));
        // Case is ignored in every segment.
        assertTrue(HttpUrlUtils.matchesEndpoint("/rest/API/2/issue", "/rest/api/2/issue"));
        assertTrue(HttpUrlUtils.matchesEndpoint("/plugins/servlet/SAML/login", "/plugins/servlet/saml/LOGIN"));
        // A trailing ".json" is ignored. An action's "!command" is ignored, but the action name
        // must still match.
        assertTrue(HttpUrlUtils.matchesEndpoint("/rest/api/2/issue", "/rest/api/2/issue.json"));
        assertTrue(HttpUrlUtils.matchesEndpoint("/secure/Edit.jspa", "/secure/Edit!default.jspa"));
        assertFalse(HttpUrlUtils.matchesEndpoint("/secure/Edit.jspa", "/secure/View!default.jspa"));
        // "Edit" against "EditIssue.jspa" fails because the whole segment must match.
        assertFalse(HttpUrlUtils.matchesEndpoint("/secure/Edit", "/secure/EditIssue.jspa"));
        assertFalse(HttpUrlUtils.matchesEndpoint(null, "/rest/api/2/issue"));

        // In prefix matching, "latest" still stands for a version. A pattern longer than the path
        // does not match.
        assertTrue(HttpUrlUtils.matchesPrefixForEndpoint("/rest/api/latest/", "/rest/api/2/issue/1"));
        assertFalse(HttpUrlUtils.matchesPrefixForEndpoint("/rest/api/2/issue/1", "/rest/api/2/issue"));
        // The last segment may match only in part: "Edit" is a prefix of "EditIssue!default.jspa".
        assertTrue(HttpUrlUtils.matchesPrefixForEndpoint("/secure/Edit", "/secure/EditIssue!default.jspa"));
        // The prefix is anchored at the start, so an extra leading "/rest" fails.
        assertFalse(HttpUrlUtils.matchesPrefixForEndpoint("/rest/secure/Edit", "/secure/EditIssue.jspa"));
    }

    @Test
    void requestPathBuilderAppliesOnlyTheRewritesAskedFor() {
        String path = "/rest/MyPlugin/1.0/items.json";
        // With no rewrites asked for, build() returns the path unchanged.
        assertEquals(path, RequestPathBuilder.from(path).build());
        // Each rewrite touches one part: "MyPlugin" becomes "myplugin", "1.0" becomes "latest",
        // and ".json" is dropped.
        assertEquals("/rest/myplugin/latest/items", RequestPathBuilder.from(path)
                .convertPluginMappingToLowerCase().replaceVersion(RequestPathBuilder.LATEST_REST_VERSION)
                .removeFileExtension().build());
        // A last segment that is only ".json" is left alone, as is a path outside /rest.
        assertEquals("/rest/a/1/.json", RequestPathBuilder.from("/rest/a/1/.json").removeFileExtension().build());
        assertEquals("/files/a.json", RequestPathBuilder.from("/files/a.json").removeFileExtension().build());
        // The version is read only from a /rest path; "/secure/1.0/x" gives null.
        assertEquals("1.0", RequestPathBuilder.getVersion(path));
        assertNull(RequestPathBuilder.getVersion("/secure/1.0/x"));
        // The "!default" command is cut out of the action segment. An empty action name gives
        // null.
        assertEquals("Edit.jspa", RequestPathBuilder.getActionSegment("/secure/Edit!default.jspa"));
        assertNull(RequestPathBuilder.getActionSegment("/secure/!x.jspa"));
        assertNull(RequestPathBuilder.from(null).build());

        // The endpoint path drops /ctx and lower-cases the rest.
        assertEquals("/plugins/servlet/saml/auth", HttpUrlUtils.getEndpointPath(request("/ctx/plugins/servlet/SAML/Auth", "/plugins/servlet/SAML/Auth")));
    }
}
