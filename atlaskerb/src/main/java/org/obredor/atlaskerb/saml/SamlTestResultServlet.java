/*
 * The result page of a SAML test login, /plugins/servlet/no.obredor.saml/evaluate/<idp id>/<AuthnRequest ID>/result,
 * where the SP sends the administrator who started the test: what IdpConfManager recorded of it.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

public class SamlTestResultServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public SamlTestResultServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    /**
     * The path info is split on '/', with empty pieces dropped, so "/idp1/abc/result" gives [idp1,
     * abc, result]. Any other shape, including a missing path info, renders the template with only
     * the base model and no test fields.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The path info is "/<idp id>/<AuthnRequest ID>/result".
        String[] parts = StringUtils.split(StringUtils.defaultString(req.getPathInfo()), '/');
        Map<String, Object> model = newModel(req);
        if (parts.length == 3 && "result".equals(parts[2])) {
            model.put("idpId", parts[0]);
            model.put("testId", parts[1]);
            // This may be null when no SAML provider has that ID, and the template still gets the
            // test ID.
            model.put("idp", idpConfManager.getSamlIdpById(parts[0]));
            JSONObject record = idpConfManager.getTestRecord(parts[0], parts[1]);
            // A null record means nothing was recorded for this provider and test ID, so "test"
            // stays absent.
            if (record != null) {
                Map<String, Object> test = record.toMap();
                // The record holds times as epoch milliseconds, and they are turned into Instants
                // for the template. "finished" appears only once the record has one.
                test.put("started", Instant.ofEpochMilli(record.getLong("started")));
                if (record.has("finished")) {
                    test.put("finished", Instant.ofEpochMilli(record.getLong("finished")));
                }
                model.put("test", test);
            }
        }
        resp.setContentType("text/html");
        renderer.render("templates/saml/test-result.vm", model, resp.getWriter());
    }
}
