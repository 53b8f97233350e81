/*
 * Part of the stand-in host: reads the plug-in's descriptor, atlassian-plugin.xml, in its plain
 * form: the key, name and <plugin-info><version>, <servlet-filter> (location, weight, url-patterns, dispatchers, init-params), <servlet>
 * (url-patterns, init-params), <web-resource> (contexts, conditions with params, resources) and
 * <web-item> (section, label, link, conditions).
 */
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PluginDescriptor {

    /** The filter locations, in the order their filters run. */
    private static final List<String> LOCATIONS = List.of("after-encoding", "before-login", "before-decoration", "before-dispatch");

    public final String key;
    public final String name;
    /** The <plugin-info><version>, or null when the descriptor gives none. */
    public final String version;
    public final List<Module> filters = new ArrayList<>();
    public final List<Module> servlets = new ArrayList<>();
    public final List<Module> webResources = new ArrayList<>();
    public final List<Module> webItems = new ArrayList<>();

    private PluginDescriptor(String key, String name, String version) {
        this.key = key;
        this.name = name;
        this.version = version;
    }

    public static PluginDescriptor read(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        List<String> versions = new ArrayList<>();
        children(root, "plugin-info").forEach(info -> versions.addAll(texts(info, "version")));
        PluginDescriptor descriptor = new PluginDescriptor(root.getAttribute("key"), root.getAttribute("name"),
                versions.isEmpty() ? null : versions.get(0));
        for (Element e : children(root, null)) {
            switch (e.getTagName()) {
                case "servlet-filter": descriptor.filters.add(new Module(e)); break;
                case "servlet": descriptor.servlets.add(new Module(e)); break;
                case "web-resource": descriptor.webResources.add(new Module(e)); break;
                case "web-item": descriptor.webItems.add(new Module(e)); break;
                default: break;
            }
        }
        // By location, then weight; filters that tie keep the descriptor's order.
        descriptor.filters.sort(Comparator.comparingInt((Module m) -> LOCATIONS.indexOf(m.location)).thenComparingInt(m -> m.weight));
        return descriptor;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static List<String> texts(Element parent, String tag) {
        List<String> result = new ArrayList<>();
        children(parent, tag).forEach(e -> result.add(e.getTextContent().trim()));
        return result;
    }

    /** One module of the descriptor; the members that its kind does not use stay empty. */
    public static final class Module {
        public final String key;
        public final String className;
        public final String location;
        public final int weight;
        public final List<String> urlPatterns;
        public final List<String> dispatchers;
        public final Map<String, String> initParams = new LinkedHashMap<>();
        public final List<String> contexts;
        /** A web item's section (the page part it shows in), label and link. */
        public final String section;
        public final String label;
        public final String link;
        public final List<ConditionSpec> conditions = new ArrayList<>();
        public final List<Resource> resources = new ArrayList<>();

        Module(Element e) {
            key = e.getAttribute("key");
            className = e.getAttribute("class");
            location = e.hasAttribute("location") ? e.getAttribute("location") : "before-dispatch";
            if (!LOCATIONS.contains(location)) {
                throw new IllegalArgumentException("Unknown filter location " + location + " in module " + key);
            }
            weight = e.hasAttribute("weight") ? Integer.parseInt(e.getAttribute("weight")) : 100;
            urlPatterns = texts(e, "url-pattern");
            dispatchers = texts(e, "dispatcher");
            contexts = texts(e, "context");
            section = e.getAttribute("section");
            label = String.join("", texts(e, "label"));
            link = String.join("", texts(e, "link"));
            for (Element p : children(e, "init-param")) {
                initParams.put(texts(p, "param-name").get(0), texts(p, "param-value").get(0));
            }
            for (Element c : children(e, "condition")) {
                Map<String, String> params = new LinkedHashMap<>();
                children(c, "param").forEach(p -> params.put(p.getAttribute("name"),
                        p.hasAttribute("value") ? p.getAttribute("value") : p.getTextContent().trim()));
                conditions.add(new ConditionSpec(c.getAttribute("class"), params, "true".equals(c.getAttribute("invert"))));
            }
            for (Element r : children(e, "resource")) {
                resources.add(new Resource(r.getAttribute("type"), r.getAttribute("name"), r.getAttribute("location")));
            }
        }
    }

    /** A condition on a module: the class, its init params, and whether its answer is inverted. */
    public static final class ConditionSpec {
        public final String className;
        public final Map<String, String> params;
        public final boolean invert;

        ConditionSpec(String className, Map<String, String> params, boolean invert) {
            this.className = className;
            this.params = params;
            this.invert = invert;
        }
    }

    /** A file a web resource serves: name under the resource's URL, location in the plug-in. */
    public static final class Resource {
        public final String type;
        public final String name;
        public final String location;

        Resource(String type, String name, String location) {
            this.type = type;
            this.name = name;
            this.location = location;
        }
    }
}
