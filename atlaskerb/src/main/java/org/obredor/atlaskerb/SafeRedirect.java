/*
 * Redirects only to a target that HttpUrlUtils.getTargetLinkUrl accepts against the request's own
 * base URL: a same-origin absolute link or a harmless relative one. Anything else goes to the
 * context root instead, so a crafted "next" parameter can't send a user to another site.
 */
package org.obredor.atlaskerb;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SafeRedirect {

    private static final Logger log = LoggerFactory.getLogger(SafeRedirect.class);

    public void sendRedirect(String target, HttpServletRequestFacade req, HttpServletResponseFacade res, HostApp hostApp) throws IOException {
        String baseUrl = HttpUrlUtils.extractRequestBaseUrlWithContextPath(req);
        String safeTarget = HttpUrlUtils.getTargetLinkUrl(target, baseUrl);
        if (safeTarget == null) {
            log.warn("Refused the redirect target {}; sending the user to the context root", target);
            safeTarget = req.getContextPath() + "/";
        }
        res.sendRedirect(safeTarget);
    }
}
