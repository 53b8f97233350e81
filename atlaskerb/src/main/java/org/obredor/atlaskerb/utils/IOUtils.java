/*
 * Stream helpers the plug-in needs beside commons-io.
 */
package org.obredor.atlaskerb.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class IOUtils {

    private IOUtils() {
    }

    public static InputStream getEmptyInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }
}
