/*
 * Stand-in for the host's SAL API: an authenticator and the result it gives.
 */
package com.atlassian.sal.api.auth;

import com.atlassian.sal.api.message.Message;

import java.security.Principal;

public interface Authenticator {

    class Result {
        private final Message message;
        private final Principal principal;

        Result(Message message, Principal principal) {
            this.message = message;
            this.principal = principal;
        }

        public Message getMessage() {
            return message;
        }

        /** Null unless the authentication succeeded. */
        public Principal getPrincipal() {
            return principal;
        }

        public static class Success extends Result {
            public Success(Message message, Principal principal) {
                super(message, principal);
            }
        }
    }
}
