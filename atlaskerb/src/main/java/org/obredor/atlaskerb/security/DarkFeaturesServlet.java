/*
 * Serves an admin page of rarely used switches for the SSO plugin. GET builds a model of current
 * values from KerbConfManager, the application properties and the Crowd directories, and renders
 * it through a Velocity template. POST writes back only the switches the form marks as changed.
 * Each field has a companion "...Changed" parameter that must be exactly "true" before the
 * matching setter runs, so untouched settings keep their stored value. After the flags, every
 * Crowd directory's crowdType attribute is rewritten from its toggle, and the outcome is sent as a
 * save success or save error response.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.utils.CrowdUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DarkFeaturesServlet extends RequireAdminServlet {
    private final KerbConfManager          kerbConfManager;
    private final TemplateRenderer         renderer;
    private final ApplicationProperties    applicationProperties;
    private final Logger                   log     = LoggerFactory.getLogger(DarkFeaturesServlet.class);



    @Inject
    public DarkFeaturesServlet(RequireAdminServletDependencyBucket bucket,
                               @ComponentImport PluginAccessor pluginAccessor) {
        super(bucket);
        this.kerbConfManager         = bucket.getKerbConfManager();
        this.renderer                = bucket.getTemplateRenderer();
        this.applicationProperties   = bucket.getApplicationProperties();
   }


    /**
     * Renders the page from createModel. The content type is set before getWriter is called in the
     * render argument list, so the writer is obtained after the response type is fixed.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = createModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/dark-features.vm", model, resp.getWriter());
    }


    @NotNull
    private Map<String, Object> createModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dark-features");
        model.put("menuItem", "dark-features");
        model.put("ldapFilterEncoding", kerbConfManager.isLdapFilterEncoding());
        // When no config version is saved, the Option is empty and the page shows the literal
        // "<Not set>"; otherwise it shows the version's string value.
        model.put("kssoConfigVersion", kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrElse("<Not set>"));
        model.put("isReadLegacyDataFromConfigProperties", kerbConfManager.isReadLegacyDataFromConfigProperties());
        model.put("contextPath", req.getContextPath());
        model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
        model.put("displayName", applicationProperties.getDisplayName());
        // toRootLowerCase uses Locale.ROOT, so the result does not depend on the server's default
        // locale; a Turkish locale, for example, would otherwise turn "I" into a dotless "ı".
        model.put("displayNameLowercase", StringUtils.toRootLowerCase(applicationProperties.getDisplayName()));
        model.put("allowLegacyRelativeSafeRedirect", kerbConfManager.isAllowLegacyRelativeSafeRedirect());
        model.put("allowMultipleSamlAssertions", kerbConfManager.isAllowMultipleSamlAssertions());
        model.put("allowWeakSamlEncryptionAlgorithms", kerbConfManager.isAllowWeakSamlEncryptionAlgorithms());
        model.put("additionalSamlBaseUrls", kerbConfManager.getAdditionalSamlBaseUrls());
        model.put("allowAnySamlIssuer", kerbConfManager.isAllowAnySamlIssuer());
        model.put("allowHttpSamlMetadata", kerbConfManager.isAllowHttpSamlMetadata());
        model.put("sendEmptyCustomAuthnContextClassRefs", kerbConfManager.isSendEmptyCustomAuthnContextClassRefs());
        model.put("allowOidcLoginWithoutBrowserBinding", kerbConfManager.isAllowOidcLoginWithoutBrowserBinding());
        model.put("allowSamlLoginWithoutBrowserBinding", kerbConfManager.isAllowSamlLoginWithoutBrowserBinding());
        // The two base-URL entries fall back to "<not set>", in lowercase unlike the config
        // version, when nothing is stored.
        model.put("hostappBaseUrlChanged", kerbConfManager.getHostappBaseUrlChanged().getOrElse("<not set>"));
        model.put("savedHostappBaseUrl", kerbConfManager.getSavedHostappBaseUrl().getOrElse("<not set>"));
        model.put("shouldLogErrorsPassingFilters", kerbConfManager.isShouldLogErrorsPassingFilters());

        // Adds Crowd directory data to the model; saveCrowdDirectorySettings expects a List of
        // Directory under the crowdDirectories key.
        CrowdUtil.addCrowdDirectoriesToModel(model, hostApp);
        return model;
    }


    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The base class's POST handling runs first, before any setting is written.
        super.doPostKsso(req, resp);

        // An exception from a setter, from Version.of or from a directory update skips the
        // remaining steps and becomes a save-error response plus an error log. Setters already
        // called earlier in the block are not undone here.
        try {
            if (StringUtils.equals(req.getParameter("ldapFilterEncodingChanged"), "true")){
                // Unlike the other flags, this one treats any submitted value as on. An unchecked
                // checkbox sends no parameter, getParameter returns null, and the flag becomes
                // false.
                kerbConfManager.setLdapFilterEncoding(req.getParameter("ldapFilterEncoding") != null);
            }

            if (StringUtils.equals(req.getParameter("kssoConfigVersionInputFieldEdited"), "true")) {
                // A blank value such as "" or "  " removes the stored version instead of being
                // parsed.
                if (StringUtils.isNotBlank(req.getParameter("kssoConfigVersion"))) {
                    kerbConfManager.setKssoConfigVersion(Version.of(req.getParameter("kssoConfigVersion")));
                } else {
                    kerbConfManager.darkFeatureRemoveKssoConfigVersion();
                }
            }

            // A one-shot action rather than a setting: when its flag is "true", the stored upgrade
            // failures are removed, and no value parameter is read.
            if (StringUtils.equals(req.getParameter("kssoUpgradeFailuresRemovedClicked"), "true")) {
                log.debug("Removing upgrade failures");
                kerbConfManager.removeUpdateFailures();
            }

            if (StringUtils.equals(req.getParameter("allowLegacyRelativeSafeRedirectChanged"), "true")) {
                log.debug("Setting allowLegacyRelativeSafeRedirect to {}", req.getParameter("allowLegacyRelativeSafeRedirect") );
                // Checkbox values are compared with "on", so a missing parameter or any other
                // value, such as "true", stores false. The boolean flags below follow the same
                // pattern.
                kerbConfManager.setAllowLegacyRelativeSafeRedirect("on".equals(req.getParameter("allowLegacyRelativeSafeRedirect")));
            }
            
            if (StringUtils.equals(req.getParameter("allowOidcLoginWithoutBrowserBindingChanged"), "true")) {
                log.debug("Setting allowOidcLoginWithoutBrowserBinding to {}", req.getParameter("allowOidcLoginWithoutBrowserBinding") );
                kerbConfManager.setAllowOidcLoginWithoutBrowserBinding("on".equals(req.getParameter("allowOidcLoginWithoutBrowserBinding")));
            }

            if (StringUtils.equals(req.getParameter("allowSamlLoginWithoutBrowserBindingChanged"), "true")) {
                log.debug("Setting allowSamlLoginWithoutBrowserBinding to {}", req.getParameter("allowSamlLoginWithoutBrowserBinding") );
                kerbConfManager.setAllowSamlLoginWithoutBrowserBinding("on".equals(req.getParameter("allowSamlLoginWithoutBrowserBinding")));
            }

            if (StringUtils.equals(req.getParameter("allowMultipleSamlAssertionsChanged"), "true")) {
                log.debug("Setting allowMultipleSamlAssertions to {}", req.getParameter("allowMultipleSamlAssertions") );
                kerbConfManager.setAllowMultipleSamlAssertions("on".equals(req.getParameter("allowMultipleSamlAssertions")));
            }

            if (StringUtils.equals(req.getParameter("additionalSamlBaseUrlsChanged"), "true")) {
                log.debug("Setting additionalSamlBaseUrls");
                // The raw parameter text is passed on unparsed; if the flag is "true" but the
                // field is absent, null is handed to the setter.
                kerbConfManager.setAdditionalSamlBaseUrls( req.getParameter("additionalSamlBaseUrls" ));
            }

            if (StringUtils.equals(req.getParameter("allowHttpSamlMetadataChanged"), "true")) {
                log.debug("Setting allowHttpSamlMetadata to {}", req.getParameter("allowHttpSamlMetadata"));
                kerbConfManager.setAllowHttpSamlMetadata( "on".equals(req.getParameter("allowHttpSamlMetadata")));
            }

            if (StringUtils.equals(req.getParameter("sendEmptyCustomAuthnContextClassRefsChanged"), "true")) {
                log.debug("Setting sendEmptyCustomAuthnContextClassRefs to {}", req.getParameter("sendEmptyCustomAuthnContextClassRefs"));
                kerbConfManager.setSendEmptyCustomAuthnContextClassRefs( "on".equals(req.getParameter("sendEmptyCustomAuthnContextClassRefs")));
            }

            if (StringUtils.equals(req.getParameter("allowAnySamlIssuerChanged"), "true")) {
                log.debug("Setting allowAnySamlIssuer to {}", req.getParameter("allowAnySamlIssuer"));
                kerbConfManager.setAllowAnySamlIssuer( "on".equals(req.getParameter("allowAnySamlIssuer")));
            }

            if (StringUtils.equals(req.getParameter("allowWeakSamlEncryptionAlgorithmsChanged"), "true")) {
                log.debug("Setting allowWeakSamlEncryptionAlgorithms to {}", req.getParameter("allowWeakSamlEncryptionAlgorithms"));
                kerbConfManager.setAllowWeakSamlEncryptionAlgorithms( "on".equals(req.getParameter("allowWeakSamlEncryptionAlgorithms")));
            }

            if (StringUtils.equals(req.getParameter("readLegacyDataFromConfigPropertiesChanged"), "true")) {
                log.debug("Setting setReadLegacyDataFromConfigProperties");
                // The value comes from isReadLegacyDataFromConfigProperties, a different name from
                // its Changed flag, which matches the model key the GET page uses.
                kerbConfManager.setReadLegacyDataFromConfigProperties( "on".equals(req.getParameter("isReadLegacyDataFromConfigProperties")));
            }

            if (StringUtils.equals(req.getParameter("shouldLogErrorsPassingFiltersChanged"), "true")) {
                log.debug("Setting shouldLogErrorsPassingFiltersChanged to {}", req.getParameter("shouldLogErrorsPassingFilters"));
                kerbConfManager.setShouldLogErrorsPassingFilters( "on".equals(req.getParameter("shouldLogErrorsPassingFilters")));
            }

            // Runs on every pass that gets this far, with no Changed flag, so every Crowd
            // directory is rewritten on each save.
            saveCrowdDirectorySettings(req);

            HttpUrlUtils.sendSaveSuccess(resp);
        } catch (Exception e) {
            HttpUrlUtils.sendSaveError(resp, e);
            log.error("Problem saving settings", e);
        }
    }

    /**
     * Rebuilds the full GET model only to obtain the directory list, then writes each directory
     * back with its crowdType set from the form. If crowdDirectories is absent, the for loop
     * throws a NullPointerException, which doPostKsso reports as a save error.
     */
    private void saveCrowdDirectorySettings(HttpServletRequestFacade req){
        Map<String, Object> model = createModel(req);
        @SuppressWarnings("unchecked") List<Directory> crowdDirectories = (List<Directory>) model.get("crowdDirectories");
        for (Directory directory : crowdDirectories) {
            ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
            // The attributes are copied into a new mutable map, so the directory's own map is left
            // untouched and every other attribute is kept.
            HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
            // Example: for a directory with id 10001, crowdDirectoryToggle10001=on gives
            // ATLASSIAN_CROWD. An unchecked toggle sends nothing and gives JIRA_CROWD, overwriting
            // any earlier value.
            attrs.put("crowdType", "on".equals(req.getParameter("crowdDirectoryToggle" + directory.getId()))? CrowdUtil.CrowdType.ATLASSIAN_CROWD.toString() : CrowdUtil.CrowdType.JIRA_CROWD.toString());
            builder.setAttributes(attrs);
            hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
        }
    }

}
