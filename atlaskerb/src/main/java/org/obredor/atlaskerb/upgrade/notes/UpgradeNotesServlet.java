/*
 * Admin page for the upgrade notes. GET marks the notes an upgrade to the running plug-in version
 * makes required (UpgradeNotes.update) and renders the releases newest first, each with its notes,
 * their status, the affected items linked relative to the admin pages, and whether each note is
 * required and verified. POST verifies the selected notes of one release, by the logged-in admin,
 * now, with the action text from the form, or takes back the verification of one note, and
 * redirects back to the GET page.
 */
package org.obredor.atlaskerb.upgrade.notes;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.utils.Version;

public class UpgradeNotesServlet extends RequireAdminServlet {

    /** How the page records when a note was verified or its verification taken back. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final TemplateRenderer renderer;
    private final PluginAccessor pluginAccessor;

    @Inject
    public UpgradeNotesServlet(RequireAdminServletDependencyBucket bucket, @ComponentImport PluginAccessor pluginAccessor) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.renderer = bucket.getTemplateRenderer();
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        UpgradeNotes.Instance instance = instance();
        UpgradeNotesState state = UpgradeNotes.update(kerbConfManager, instance, runningVersion());
        // The notes of each release, newest release first, each release's notes in their fixed order.
        Map<String, List<UpgradeNote>> releases = new LinkedHashMap<>();
        for (Version release : UpgradeNotes.releases(instance)) {
            releases.put(release.getVersionNumber(), UpgradeNotes.all(instance).stream()
                    .filter(note -> note.getSinceVersion().equals(release.getVersionNumber()))
                    .collect(Collectors.toList()));
        }
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "upgrade-notes");
        model.put("releases", releases);
        model.put("state", state);
        model.put("adminPages", req.getContextPath() + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/");
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/upgrade-notes.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);
        String by = UserManagerUtils.extractUsername(userManager.getRemoteUser(req)).getOrNull();
        String now = LocalDateTime.now().format(DATE);
        String release = req.getParameter("release");
        // A note's "Take back" button sits in its release's form, so its id decides first.
        if (StringUtils.isNotBlank(req.getParameter("id"))) {
            UpgradeNotes.unverify(kerbConfManager, req.getParameter("id"), by, now);
        } else if (release != null) {
            // Only the selected notes that belong to the release; none selected saves nothing.
            UpgradeNotes.Instance instance = instance();
            List<String> releaseIds = UpgradeNotes.idsOf(instance, release);
            List<String> selected = Arrays.stream(ArrayUtils.nullToEmpty(req.getParameterValues("ids")))
                    .filter(releaseIds::contains)
                    .collect(Collectors.toList());
            UpgradeNotes.verify(kerbConfManager, instance, selected, by, now, req.getParameter("verifyAction"));
        }
        resp.sendRedirect("upgrade-notes");
    }

    private UpgradeNotes.Instance instance() {
        return UpgradeNotes.Instance.of(kerbConfManager, idpConfManager, applicationProperties, hostApp);
    }

    /** The version the host reports for this plug-in, from its descriptor. */
    private Version runningVersion() {
        return Version.of(pluginAccessor.getPlugin(PluginKey.getPluginKey()).getPluginInformation().getVersion());
    }
}
