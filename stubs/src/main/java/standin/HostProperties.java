/*
 * Stand-in for what the host says about itself: SAL's ApplicationProperties (display name
 * "Bitbucket", version, home directory and base URL from the settings; the ABSOLUTE base URL
 * follows the current request), Bitbucket's ApplicationPropertiesService (the JDBC URL setting)
 * and ClusterService (the node id setting), and ReadOnlyModeService (the read-only setting).
 */
package standin;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.server.ReadOnlyModeService;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class HostProperties implements ApplicationProperties, ApplicationPropertiesService, ClusterService, ReadOnlyModeService {

    private final StandinHost.Settings settings;
    private final HostWeb web;
    private volatile String baseUrl;

    public HostProperties(StandinHost.Settings settings, HostWeb web, String baseUrl) {
        this.settings = settings;
        this.web = web;
        this.baseUrl = baseUrl;
    }

    @Override
    public String getDisplayName() {
        return "Bitbucket";
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        HttpServletRequest request = web.getRequest();
        if (urlMode == UrlMode.ABSOLUTE && request != null) {
            return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
        }
        return baseUrl;
    }

    /** The configured (canonical) base URL. */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public File getHomeDirectory() {
        return settings.home.toFile();
    }

    @Override
    public String getVersion() {
        return settings.version;
    }

    @Override
    public String getJdbcUrl() {
        return settings.jdbcUrl != null ? settings.jdbcUrl : "jdbc:h2:" + settings.home.toAbsolutePath().resolve("data/db");
    }

    @Override
    public String getNodeId() {
        return settings.nodeId;
    }

    @Override
    public boolean isReadOnly() {
        return settings.readOnly;
    }
}
