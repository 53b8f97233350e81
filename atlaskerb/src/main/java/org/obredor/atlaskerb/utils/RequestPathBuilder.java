/*
 * Normalizes a request path so that equivalent URLs compare equal. A builder holds a path, either
 * given directly or taken from the request's dispatched internal path, plus flags for the rewrites
 * to apply. build() then applies those rewrites in a fixed order: lower-case the plugin mapping,
 * replace the REST version, strip a file extension. REST paths are read by splitting on '/', so
 * "/rest/api/2/x" gives an empty segment 0, "rest" at 1, the module at 2 and the version at 3. The
 * static helpers read the version or the action name without building.
 */
package org.obredor.atlaskerb.utils;

import com.kantegasso.servlet.http.HttpServletRequestFacade;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class RequestPathBuilder {

    public static final String LATEST_REST_VERSION = "latest";

    private static final Pattern REST_EXTENSION = Pattern.compile("\\.[A-Za-z0-9]+$");
    private static final String PLUGIN_SERVLET_PREFIX = "/plugins/servlet/";

    private static final List<String> ACTION_EXTENSIONS = List.of(".jspa", ".action");
    private static final char ACTION_COMMAND_SEPARATOR = '!';
    private static final int REST_MODULE_SEGMENT = 2;
    private static final int REST_VERSION_SEGMENT = 3;

    private final String path;
    /**
     * All three options start off, and a null version means the version segment is left alone.
     */
    private boolean convertPluginMappingToLowerCase;
    private String version;
    private boolean removeFileExtension;

    private RequestPathBuilder(final String path) {
        this.path = path;
    }

    public static RequestPathBuilder from(final String path) {
        return new RequestPathBuilder(path);
    }

    public static RequestPathBuilder fromRequest(final HttpServletRequestFacade req) {
        return new RequestPathBuilder(HttpUrlUtils.getDispatchedInternalPath(req));
    }

    public RequestPathBuilder convertPluginMappingToLowerCase() {
        this.convertPluginMappingToLowerCase = true;
        return this;
    }

    public RequestPathBuilder replaceVersion(final String version) {
        this.version = version;
        return this;
    }

    public RequestPathBuilder removeFileExtension() {
        this.removeFileExtension = true;
        return this;
    }

    /**
     * A null path yields null. Each step returns its input unchanged when the path does not have
     * the shape it expects, so options that do not apply are harmless.
     */
    public String build() {
        if (path == null) {
            return null;
        }
        var normalizedPath = path;
        if (convertPluginMappingToLowerCase) {
            normalizedPath = lowerCasePluginMapping(normalizedPath);
        }
        if (version != null) {
            normalizedPath = replaceRestSegment(normalizedPath, REST_VERSION_SEGMENT, version);
        }
        if (removeFileExtension) {
            normalizedPath = removeRestFileExtension(normalizedPath);
        }
        return normalizedPath;
    }

    public static String getVersion(final String path) {
        return path == null ? null : getRestSegment(path, REST_VERSION_SEGMENT);
    }

    public static String getActionSegment(final String path) {
        if (path == null) {
            return null;
        }

        final String extension = ACTION_EXTENSIONS.stream()
                                                  .filter(path::endsWith)
                                                  .findFirst()
                                                  .orElse(null);
        if (extension == null) {
            return null;
        }

        // For "/secure/Edit!default.jspa", the last segment "Edit!default.jspa" becomes
        // "Edit!default", then "Edit", and the method returns "Edit.jspa".
        final String lastSegment = path.substring(path.lastIndexOf('/') + 1);
        final String actionWithCommand = lastSegment.substring(0, lastSegment.length() - extension.length());
        final int separatorIndex = actionWithCommand.indexOf(ACTION_COMMAND_SEPARATOR);
        final String actionName = separatorIndex < 0 ? actionWithCommand : actionWithCommand.substring(0, separatorIndex);
        // A name with nothing before '!' or the extension, such as "/!x.jspa", gives null.
        return actionName.isEmpty() ? null : actionName + extension;
    }

    private static String lowerCasePluginMapping(final String path) {
        if (path.startsWith(PLUGIN_SERVLET_PREFIX)) {
            final var pluginServletPath = path.substring(PLUGIN_SERVLET_PREFIX.length());
            // Only the part after the prefix changes, because the prefix is already lower case.
            return PLUGIN_SERVLET_PREFIX + pluginServletPath.toLowerCase(Locale.ROOT);
        }

        final var moduleName = getRestSegment(path, REST_MODULE_SEGMENT);
        return moduleName == null
                ? path
                : replaceRestSegment(path, REST_MODULE_SEGMENT, moduleName.toLowerCase(Locale.ROOT));
    }

    private static String getRestSegment(final String path, final int index) {
        // A limit of -1 keeps trailing empty segments, so String.join rebuilds the path exactly,
        // trailing slash included.
        final var segments = path.split("/", -1);
        // Since the index is at least 2, the length check also guarantees that segments[1] exists.
        return segments.length > index && "rest".equals(segments[1]) ? segments[index] : null;
    }

    private static String replaceRestSegment(final String path, final int index, final String replacement) {
        final var segments = path.split("/", -1);
        if (segments.length <= index || !"rest".equals(segments[1])) {
            return path;
        }

        segments[index] = replacement;
        return String.join("/", segments);
    }

    private static String removeRestFileExtension(final String path) {
        if (!path.startsWith("/rest/")) {
            return path;
        }

        final int lastSegmentStart = path.lastIndexOf('/') + 1;
        final var extension = REST_EXTENSION.matcher(path);
        // The search starts in the last segment, so dots in earlier segments are ignored:
        // "/rest/api/2/issue.json" becomes "/rest/api/2/issue". Requiring start() > lastSegmentStart
        // keeps a segment such as ".json", which would otherwise be emptied.
        return extension.find(lastSegmentStart) && extension.start() > lastSegmentStart
                ? path.substring(0, extension.start())
                : path;
    }

}
