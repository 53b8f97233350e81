/*
 * The further base URLs (dark feature additionalSamlBaseUrls) the SP's SAML addresses may use,
 * for an IdP that must reach the host by another name than its base URL. parse reads the
 * administrator's text; matching picks the one the request came in on, so that the addresses the
 * SP sends and expects follow it.
 */
package org.obredor.atlaskerb.saml;

import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

public final class SamlBaseUrls {

    private SamlBaseUrls() {
    }

    /**
     * The absolute http(s) URLs in the text, separated by whitespace or commas, without a trailing
     * slash; anything else is left out. For example "https://a.example/jira/ x" gives
     * [https://a.example/jira].
     */
    public static List<String> parse(String additionalSamlBaseUrls) {
        List<String> baseUrls = new ArrayList<>();
        for (String candidate : StringUtils.defaultString(additionalSamlBaseUrls).split("[\\s,]+")) {
            String url = StringUtils.removeEnd(candidate.trim(), "/");
            if (normalise(url) != null && !baseUrls.contains(url)) {
                baseUrls.add(url);
            }
        }
        return baseUrls;
    }

    /** The base URL whose scheme, host, port and path are those the request came in on. */
    public static Option<String> matching(HttpServletRequestFacade req, List<String> baseUrls) {
        String requestBase = normalise(HttpUrlUtils.extractRequestBaseUrlWithContextPath(req));
        return Option.ofOptional(baseUrls.stream().filter(url -> requestBase != null && requestBase.equals(normalise(url))).findFirst());
    }

    /** scheme://host:port/path with the default port written out and case only kept in the path; null when not http(s). */
    private static String normalise(String url) {
        try {
            URI uri = new URI(url);
            String scheme = StringUtils.lowerCase(uri.getScheme(), Locale.ROOT);
            if (!"http".equals(scheme) && !"https".equals(scheme) || uri.getHost() == null) {
                return null;
            }
            int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(scheme) ? 443 : 80;
            return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + ":" + port
                    + StringUtils.removeEnd(StringUtils.defaultString(uri.getRawPath()), "/");
        } catch (Exception e) {
            return null;
        }
    }
}
