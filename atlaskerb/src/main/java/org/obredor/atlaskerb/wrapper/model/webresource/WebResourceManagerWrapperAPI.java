/*
 * Asks the host to include one of the plug-in's web resources on the page being made.
 */
package org.obredor.atlaskerb.wrapper.model.webresource;

public interface WebResourceManagerWrapperAPI {

    /** The complete key: "plugin.key:resource-key". */
    void requireResource(String completeKey);
}
