/*
 * Renders the page a browser gets when a SAML login fails or is refused: the given status, the
 * lines that explain why, and the administrator's error page message, uncacheable.
 */
package org.obredor.atlaskerb.saml.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.springframework.stereotype.Component;

/**
 * Builds the model for one Velocity template and writes the rendered error page to the response
 * carried by the SAML validation result.
 */
@Component
public class ErrorPageRenderer {

    static final String TEMPLATE = "templates/saml/login-error.vm";

    private final TemplateRenderer renderer;
    private final KerbConfManager kerbConfManager;
    private final ApplicationProperties applicationProperties;

    @Inject
    public ErrorPageRenderer(@ComponentImport TemplateRenderer renderer, KerbConfManager kerbConfManager,
                             @ComponentImport ApplicationProperties applicationProperties) {
        this.renderer = renderer;
        this.kerbConfManager = kerbConfManager;
        this.applicationProperties = applicationProperties;
    }

    /**
     * The status, content type and caching header are set before the writer is taken, because
     * headers set once output has started may not reach the browser.
     */
    public void renderErrors(Response.Status status, List<String> lines, SamlResponseValidationResult result) throws IOException {
        HttpServletResponseFacade res = result.getResponse();
        // For example, Response.Status.FORBIDDEN sends 403.
        res.setStatus(status.getStatusCode());
        res.setContentType("text/html;charset=UTF-8");
        // Here private keeps shared caches from storing the error page, and max-age=0 with
        // no-cache keeps the browser from reusing it.
        res.setHeader("Cache-Control", "private, max-age=0, no-cache");
        Map<String, Object> model = new HashMap<>();
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        // With plugin key k, this names the web resource "k:entrypoint-atlaskerb".
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        model.put("errors", lines);
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        model.put("displayName", applicationProperties.getDisplayName());
        // A context path of "/wiki" gives "/wiki/login?nosso", and an application at the root
        // gives "/login?nosso".
        model.put("loginUrl", result.getRequest().getContextPath() + "/login?nosso");
        // An instance is put in the model so the template can reach the escaping methods through
        // html.
        model.put("html", new StringEscapeUtils());
        renderer.render(TEMPLATE, model, res.getWriter());
    }
}
