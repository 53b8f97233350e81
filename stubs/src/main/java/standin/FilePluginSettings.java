/*
 * Stand-in for SAL's PluginSettingsFactory: the global plug-in settings, kept in a properties file
 * in the home directory and written on every change, so they survive a restart. Values are
 * Strings, Lists of Strings, Maps of Strings to Strings or Properties.
 */
package standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Each setting is one entry of a Properties map that is loaded from the file when the object is
 * built. A List, Map or Properties value is stored as its own properties text behind a marker
 * line, and get reads that marker to rebuild the value. Every put and remove rewrites the whole
 * file, first to a temporary file and then by moving it into place.
 */
public class FilePluginSettings implements PluginSettingsFactory, PluginSettings {

    private static final String LIST = "#java.util.List\n";
    private static final String MAP = "#java.util.Map\n";
    private static final String PROPERTIES = "#java.util.Properties\n";

    private final Path file;
    private final Properties stored = new Properties();

    public FilePluginSettings(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                stored.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public synchronized Object get(String key) {
        String text = stored.getProperty(key);
        if (text == null) {
            return null;
        } else if (text.startsWith(LIST)) {
            Properties p = parse(text.substring(LIST.length()));
            List<String> list = new ArrayList<>();
            for (int i = 0; p.containsKey(String.valueOf(i)); i++) {
                list.add(p.getProperty(String.valueOf(i)));
            }
            return list;
        } else if (text.startsWith(MAP)) {
            Map<String, String> map = new LinkedHashMap<>();
            parse(text.substring(MAP.length())).forEach((k, v) -> map.put((String) k, (String) v));
            return map;
        } else if (text.startsWith(PROPERTIES)) {
            return parse(text.substring(PROPERTIES.length()));
        }
        return text;
    }

    @Override
    public synchronized Object put(String key, Object value) {
        Object previous = get(key);
        if (value == null) {
            stored.remove(key);
        } else if (value instanceof String) {
            stored.setProperty(key, (String) value);
        } else if (value instanceof List) {
            Properties p = new Properties();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                p.setProperty(String.valueOf(i), (String) list.get(i));
            }
            stored.setProperty(key, LIST + format(p));
        } else if (value instanceof Properties) {
            stored.setProperty(key, PROPERTIES + format((Properties) value));
        } else if (value instanceof Map) {
            Properties p = new Properties();
            ((Map<?, ?>) value).forEach((k, v) -> p.setProperty((String) k, (String) v));
            stored.setProperty(key, MAP + format(p));
        } else {
            throw new IllegalArgumentException("Unsupported setting type: " + value.getClass().getName());
        }
        save();
        return previous;
    }

    @Override
    public synchronized Object remove(String key) {
        Object previous = get(key);
        stored.remove(key);
        save();
        return previous;
    }

    private static Properties parse(String text) {
        Properties p = new Properties();
        try {
            p.load(new StringReader(text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    private static String format(Properties p) {
        StringWriter out = new StringWriter();
        try {
            p.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Drop the date comment, so the stored text depends on the values alone.
        return out.toString().replaceFirst("^#.*\\R", "");
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer out = Files.newBufferedWriter(temp)) {
                stored.store(out, "Plug-in settings of the stand-in host");
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
