/*
 * Admin page for one username-collision-hardening flag. GET renders a template with the current
 * value, and POST stores the checkbox and redirects back to the GET page.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

public class UsernameCollisionHardeningServlet extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public UsernameCollisionHardeningServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "username-collision-hardening");
        model.put("isUsernameCollisionHardeningEnabled", kerbConfManager.isUsernameCollisionHardeningEnabled());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/username-collision-hardening.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);
        // No Changed flag is checked, so each POST always writes the flag. A missing parameter, as
        // from an unchecked checkbox, or any value other than "on" disables it.
        kerbConfManager.setUsernameCollisionHardeningEnabled(StringUtils.equals("on", req.getParameter("isUsernameCollisionHardeningEnabled")));
        // A relative redirect back to the page, so a browser reload repeats the GET rather than
        // resubmitting the form.
        resp.sendRedirect("username-collision-hardening");
    }
}
