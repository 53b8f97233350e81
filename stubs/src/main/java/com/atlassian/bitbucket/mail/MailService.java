/*
 * Stand-in for Bitbucket's API: sends mail through the host's mail server.
 */
package com.atlassian.bitbucket.mail;

public interface MailService {

    /** True when a mail server is configured. */
    boolean isHostConfigured();

    void submit(MailMessage message);
}
