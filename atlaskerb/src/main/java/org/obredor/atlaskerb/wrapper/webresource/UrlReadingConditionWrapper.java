/*
 * Adapts the host's URL-reading web-resource condition: the host inits it, lets it add its
 * parameters to the resource URL and asks shouldDisplay with those parameters; the plug-in's
 * ...Internal methods see them through its own wrapper types.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;

public abstract class UrlReadingConditionWrapper implements UrlReadingCondition {

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public final void addToUrl(UrlBuilder urlBuilder) {
        addToUrlInternal(urlBuilder::addToQueryString);
    }

    @Override
    public final boolean shouldDisplay(QueryParams params) {
        return shouldDisplayInternal(params::get);
    }

    public abstract void addToUrlInternal(UrlBuilderWrapperAPI urlBuilderWrapper);

    public abstract boolean shouldDisplayInternal(QueryParamWrapperAPI queryParamWrapper);
}
