/*
 * The plug-in's key, the servlet segment its own pages live under, and the prefix that keeps its
 * keys apart from other plug-ins' in the host's shared plugin settings. Wrapping and stripping
 * the prefix are exact inverses.
 */
package org.obredor.atlaskerb;

public final class PluginKey {

    private static final String PLUGIN_KEY = "org.obredor.atlaskerb";
    private static final String PLUGIN_KEY_BASEPART = "atlaskerb";
    private static final String SETTINGS_PREFIX = PLUGIN_KEY + ".";

    private PluginKey() {
    }

    /** The key the descriptor declares; callers append ":module" for a module's complete key. */
    public static String getPluginKey() {
        return PLUGIN_KEY;
    }

    /** The segment in /plugins/servlet/{basepart}/... */
    public static String getPluginKeyBasepart() {
        return PLUGIN_KEY_BASEPART;
    }

    public static String wrapKeyWithPrefixForPluginSettings(String key) {
        return SETTINGS_PREFIX + key;
    }

    public static String stripPluginPrefixForKey(String key) {
        return key.startsWith(SETTINGS_PREFIX) ? key.substring(SETTINGS_PREFIX.length()) : key;
    }
}
