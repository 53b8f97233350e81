/*
 * Tells whether one of the host's LDAP user directories is Active Directory, by reading the
 * server's root DSE over JNDI with the directory's own connection settings: Active Directory lists
 * its capability OID among supportedCapabilities.
 */
package org.obredor.atlaskerb.kerberos;

import com.atlassian.crowd.embedded.api.Directory;

import javax.inject.Inject;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.userlookup.UserNameLookup;
import org.springframework.stereotype.Component;

@Component
public class AtlDirectoryManager {

    /** LDAP_CAP_ACTIVE_DIRECTORY_OID */
    static final String ACTIVE_DIRECTORY_CAPABILITY = "1.2.840.113556.1.4.800";

    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;

    @Inject
    public AtlDirectoryManager(HostAppFactory hostAppFactory, KerbConfManager kerbConfManager) {
        this.hostApp = hostAppFactory.getInstance();
        this.kerbConfManager = kerbConfManager;
    }

    /** Asks the directory's server; throws when it cannot be reached or read. */
    public DomainDirectory getDomainDirectory(Directory directory) throws NamingException {
        DirContext context = new UserNameLookup(directory.getAttributes(), hostApp, kerbConfManager).connect();
        try {
            Attribute capabilities = context.getAttributes("", new String[]{"supportedCapabilities"})
                    .get("supportedCapabilities");
            boolean activeDirectory = false;
            if (capabilities != null) {
                NamingEnumeration<?> values = capabilities.getAll();
                while (values.hasMore()) {
                    activeDirectory |= ACTIVE_DIRECTORY_CAPABILITY.equals(String.valueOf(values.next()));
                }
            }
            return new DomainDirectory(activeDirectory);
        } finally {
            context.close();
        }
    }

    /** What the probe found out about a directory's server. */
    public static final class DomainDirectory {

        private final boolean activeDirectory;

        DomainDirectory(boolean activeDirectory) {
            this.activeDirectory = activeDirectory;
        }

        public boolean isActiveDirectory() {
            return activeDirectory;
        }
    }
}
