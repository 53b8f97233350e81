/*
 * Picks the adapter for the host product once, from the host's display name, and hands the same
 * one to every caller. Bitbucket is the one product adapter written; any other host is refused,
 * so the component is never created there.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

/**
 * Spring component whose constructor runs once when the plug-in's container creates it, so every
 * caller of getInstance shares one adapter.
 */
@Component
public class HostAppFactory {

    /**
     * Assigned only on the branch that does not throw, so it is never null once the factory
     * exists.
     */
    private final HostApp instance;

    @Inject
    public HostAppFactory(@ComponentImport TransactionTemplate transactionTemplate,
                          @ComponentImport ApplicationProperties applicationProperties,
                          @ComponentImport AuthenticationListener authenticationListener,
                          @ComponentImport EventPublisher eventPublisher,
                          @ComponentImport AuthenticationController authenticationController,
                          @ComponentImport PluginAccessor pluginAccessor,
                          @ComponentImport CrowdDirectoryService crowdDirectoryService,
                          @ComponentImport CrowdService crowdService,
                          SafeRedirect safeRedirect,
                          KerbConfManager kerbConfManager,
                          JsonWrapper jsonWrapper) {
        // The display name is lower-cased before the search, so "Bitbucket", or any name
        // containing that word anywhere, selects the Bitbucket adapter.
        if (applicationProperties.getDisplayName().toLowerCase().contains("bitbucket")) {
            instance = new BitbucketHostApp(transactionTemplate, applicationProperties, authenticationListener,
                    eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService,
                    safeRedirect, kerbConfManager, jsonWrapper);
        } else {
            // Throwing from the constructor stops the container from creating the factory, so
            // nothing that depends on a HostApp can start on another product.
            throw new IllegalStateException("This plugin does not work on " + applicationProperties.getDisplayName());
        }
    }

    /**
     * Always returns the adapter built in the constructor; no new one is ever made.
     */
    public HostApp getInstance() {
        return instance;
    }
}
