/*
 * The admin's mapping of Kerberos principals to usernames, kept as the file user-mapping.properties
 * in the Kerberos home directory, one "user@REALM = username" per line. The file is read again
 * when it changes.
 */
package org.obredor.atlaskerb.cache;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.inject.Inject;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class KerberosUserLookupFromFileCache {

    public static final String MAPPING_FILE_NAME = "user-mapping.properties";

    private static final Logger log = LoggerFactory.getLogger(KerberosUserLookupFromFileCache.class);

    private final HostApp hostApp;
    private Properties mapping = new Properties();
    private long loadedModified = -1;
    private long loadedLength = -1;

    @Inject
    public KerberosUserLookupFromFileCache(HostAppFactory hostAppFactory) {
        this.hostApp = hostAppFactory.getInstance();
    }

    /** The username mapped to the principal; null when the file has no entry or is missing. */
    public String lookupUsername(String userPrincipalName) {
        if (userPrincipalName == null) {
            return null;
        }
        String username = currentMapping().getProperty(userPrincipalName);
        return username == null ? null : username.trim();
    }

    private synchronized Properties currentMapping() {
        File file = new File(hostApp.getHomeDirectory(), MAPPING_FILE_NAME);
        long modified = file.lastModified();
        long length = file.length();
        if (modified != loadedModified || length != loadedLength) {
            Properties loaded = new Properties();
            if (file.isFile()) {
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    loaded.load(reader);
                } catch (IOException e) {
                    log.warn("Could not read the Kerberos user mapping file {}: {}", file, e.toString());
                }
            }
            mapping = loaded;
            loadedModified = modified;
            loadedLength = length;
        }
        return mapping;
    }
}
