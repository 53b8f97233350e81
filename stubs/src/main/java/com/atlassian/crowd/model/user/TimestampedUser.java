/*
 * Stand-in for the host's Crowd API: a directory's user with the time it was made.
 */
package com.atlassian.crowd.model.user;

import java.util.Date;

public interface TimestampedUser extends User {

    Date getCreatedDate();
}
