/*
 * Stand-in for the host's Crowd API: a user directory's configuration.
 */
package com.atlassian.crowd.embedded.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface Directory extends Attributes {

    Long getId();

    String getName();

    DirectoryType getType();

    Map<String, String> getAttributes();

    boolean isActive();

    String getDescription();

    String getEncryptionType();

    Date getCreatedDate();

    Date getUpdatedDate();

    String getImplementationClass();

    Set<OperationType> getAllowedOperations();
}
