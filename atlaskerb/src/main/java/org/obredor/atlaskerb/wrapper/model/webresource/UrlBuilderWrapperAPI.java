/*
 * The plug-in's view of the host's web-resource URL builder: a URL-reading condition writes the
 * query parameters its decision depends on.
 */
package org.obredor.atlaskerb.wrapper.model.webresource;

public interface UrlBuilderWrapperAPI {

    void addToQueryString(String key, String value);
}
