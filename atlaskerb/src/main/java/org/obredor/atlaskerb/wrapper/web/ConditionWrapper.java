/*
 * Adapts the host's web-fragment condition: the host inits it with the module's parameters and
 * asks shouldDisplay, which reaches the plug-in's shouldDisplayInternal.
 */
package org.obredor.atlaskerb.wrapper.web;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public abstract class ConditionWrapper implements Condition {

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public final boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplayInternal(context);
    }

    public abstract boolean shouldDisplayInternal(Map<String, Object> context);
}
