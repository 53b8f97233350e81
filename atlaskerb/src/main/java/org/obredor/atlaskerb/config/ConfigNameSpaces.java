/*
 * Names the areas of the plug-in's configuration that a backup can carry and a restore can bring
 * back one by one.
 */
package org.obredor.atlaskerb.config;

public final class ConfigNameSpaces {

    private ConfigNameSpaces() {
    }

    public enum ConfigSubset {
        /** The OAuth resource-server configurations (files under resource_server/ and their state id). */
        OAUTH_RESOURCE_SERVER
    }
}
