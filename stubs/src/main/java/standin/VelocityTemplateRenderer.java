/*
 * Stand-in for the host's template renderer: renders a template read through the plug-in's class
 * loader with Apache Velocity, the model's entries as the template's variables.
 */
package standin;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Only the model's entries become template variables; the Atlassian renderer adds its own context
 * items as well.
 */
public class VelocityTemplateRenderer implements TemplateRenderer {

    private final ClassLoader pluginLoader;
    private final VelocityEngine engine = new VelocityEngine();

    public VelocityTemplateRenderer(ClassLoader pluginLoader) {
        this.pluginLoader = pluginLoader;
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        InputStream in = pluginLoader.getResourceAsStream(templateName);
        if (in == null) {
            throw new IOException("No template " + templateName);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            engine.evaluate(new VelocityContext(new HashMap<>(context)), writer, templateName, reader);
        }
        writer.flush();
    }
}
