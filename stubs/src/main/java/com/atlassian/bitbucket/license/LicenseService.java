/*
 * Stand-in for Bitbucket's API: the product licence and who it lets in.
 */
package com.atlassian.bitbucket.license;

import java.security.Principal;

public interface LicenseService {

    /** True when the user holds a licensed seat. */
    boolean canLogin(Principal user);
}
