/*
 * The SCIM tenants: an identity provider provisions users through a tenant into one of the host's
 * directories, which names its tenant in the directory attribute ksso.scim.tenantId. A provisioned
 * user keeps the identity provider's externalId in the user attribute ksso.scim.externalId.
 */
package org.obredor.atlaskerb.scim;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.ksso.scim.spi.ScimServerSpi;

import io.vavr.collection.LinkedHashMap;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.springframework.stereotype.Component;

@Component
public class ScimConfManager {

    public static final String TENANT_ID_ATTRIBUTE = "ksso.scim.tenantId";
    public static final String EXTERNAL_ID_ATTRIBUTE = "ksso.scim.externalId";

    private final HostApp hostApp;

    @Inject
    public ScimConfManager(HostAppFactory hostAppFactory) {
        this.hostApp = hostAppFactory.getInstance();
    }

    /** Each tenant id with the active directory it provisions into, in directory order. */
    public Map<String, Directory> findScimDirectories() {
        Map<String, Directory> directories = LinkedHashMap.empty();
        for (Directory directory : hostApp.getCrowdDirectoryService().findAllDirectories()) {
            String tenantId = directory.getAttributes().get(TENANT_ID_ATTRIBUTE);
            if (directory.isActive() && StringUtils.isNotBlank(tenantId)) {
                directories = directories.put(tenantId, directory);
            }
        }
        return directories;
    }

    /** The tenant's SCIM server; none for an unknown tenant. */
    public Option<ScimServerSpi> getScimServerSpi(String tenantId) {
        return findScimDirectories().get(tenantId).map(directory -> this::findByExternalId);
    }

    private UserWithAttributes findByExternalId(String externalId, Long directoryId) {
        try {
            EntityQuery<String> allNames = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                    .returningAtMost(EntityQuery.ALL_RESULTS);
            for (String name : hostApp.getDirectoryManager().searchUsers(directoryId, allNames)) {
                UserWithAttributes user = hostApp.getDirectoryManager().findUserWithAttributesByName(directoryId, name);
                Set<String> values = user.getValues(EXTERNAL_ID_ATTRIBUTE);
                if (values != null && values.contains(externalId)) {
                    return user;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Could not search directory " + directoryId + " for SCIM users", e);
        }
    }
}
