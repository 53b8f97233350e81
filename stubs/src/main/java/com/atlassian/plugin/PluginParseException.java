/*
 * Stand-in for the host's plug-in framework: a module's descriptor or parameters can not be used
 * (unchecked).
 */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {

    public PluginParseException(String message) {
        super(message);
    }

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
