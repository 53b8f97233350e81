/*
 * Stand-in for the host's template renderer API: renders a plug-in's Velocity template with a
 * model.
 */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

    /** The template is a resource of the plug-in, such as "templates/atlaskerb/page.vm". */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
