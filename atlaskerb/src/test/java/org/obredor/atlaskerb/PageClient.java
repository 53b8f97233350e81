/*
 * Test helper: a browser-like client of the stand-in host's pages. It keeps its cookies, does not
 * follow redirects, logs in through the host's login form (seeded passwords are <name>-pass), and
 * reads a form's hidden fields from a page.
 */
package org.obredor.atlaskerb;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PageClient {

    private final String baseUrl;
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();

    public PageClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static PageClient loggedIn(String baseUrl, String user) throws Exception {
        PageClient client = new PageClient(baseUrl);
        client.post("/j_atl_security_check", "j_username", user, "j_password", user + "-pass");
        return client;
    }

    public HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the name/value pairs as a form; a null value leaves its pair out. */
    public HttpResponse<String> post(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
            }
        }
        return http.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The value of the first hidden field with that name on the page. */
    public static String hidden(String html, String name) {
        Matcher m = Pattern.compile("type=\"hidden\" name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(html);
        if (!m.find()) {
            throw new AssertionError("No hidden field " + name);
        }
        return m.group(1);
    }
}
