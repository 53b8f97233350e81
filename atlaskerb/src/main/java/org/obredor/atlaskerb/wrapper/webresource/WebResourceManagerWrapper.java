/*
 * The one bean behind WebResourceManagerWrapperAPI: passes a requirement on to the host's
 * web-resource manager.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceManager;

import javax.inject.Inject;

import org.obredor.atlaskerb.wrapper.model.webresource.WebResourceManagerWrapperAPI;
import org.springframework.stereotype.Component;

/**
 * The host bean this class wraps comes in through the constructor; plug-in code asks for resources
 * through WebResourceManagerWrapperAPI.
 */
@Component
public class WebResourceManagerWrapper implements WebResourceManagerWrapperAPI {

    /**
     * Held for the bean's lifetime; each requirement goes to this host service.
     */
    private final WebResourceManager webResourceManager;

    @Inject
    public WebResourceManagerWrapper(@ComponentImport WebResourceManager webResourceManager) {
        this.webResourceManager = webResourceManager;
    }

    @Override
    public void requireResource(String completeKey) {
        // Passes the key on unchanged; any check of its "plugin.key:resource-key" form is left to
        // the host.
        webResourceManager.requireResource(completeKey);
    }
}
