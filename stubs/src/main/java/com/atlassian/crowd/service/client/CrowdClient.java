/*
 * Stand-in for the host's Crowd API: the client a remote Crowd directory talks through.
 */
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;

public interface CrowdClient {

    /** Opens a remote session for the user without a password and returns its token. */
    String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context)
            throws ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException,
            ApplicationAccessDeniedException, InactiveAccountException;

    void invalidateSSOToken(String token)
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;
}
