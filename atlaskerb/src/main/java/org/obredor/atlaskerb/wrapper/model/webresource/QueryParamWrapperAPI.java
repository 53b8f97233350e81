/*
 * The plug-in's view of the host's web-resource query parameters, as a URL-reading condition
 * wrote them.
 */
package org.obredor.atlaskerb.wrapper.model.webresource;

public interface QueryParamWrapperAPI {

    /** Null when absent. */
    String get(String key);
}
