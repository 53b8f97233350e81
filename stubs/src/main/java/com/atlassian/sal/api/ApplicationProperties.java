/*
 * Stand-in for the host's SAL API: what the host says about itself.
 */
package com.atlassian.sal.api;

import java.io.File;

public interface ApplicationProperties {

    String getDisplayName();

    String getBaseUrl(UrlMode urlMode);

    File getHomeDirectory();

    String getVersion();
}
