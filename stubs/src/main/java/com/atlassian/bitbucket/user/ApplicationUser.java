/*
 * Stand-in for Bitbucket's API: a user of the product.
 */
package com.atlassian.bitbucket.user;

import java.security.Principal;

public interface ApplicationUser extends Principal {

    int getId();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
