// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** Renders the plugin's Velocity templates from the class path. */
public class TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer() {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        properties.setProperty("input.encoding", "UTF-8");
        engine.init(properties);
    }

    public void render(String templateName, Writer writer) throws IOException {
        render(templateName, new HashMap<>(), writer);
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        engine.mergeTemplate(templateName, "UTF-8", new VelocityContext(new HashMap<>(context)), writer);
        writer.flush();
    }
}
