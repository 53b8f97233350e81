/*
 * Stand-in for Bitbucket's API: a mail to send.
 */
package com.atlassian.bitbucket.mail;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class MailMessage {

    private final Set<String> to;
    private final String subject;
    private final String text;

    private MailMessage(Builder builder) {
        this.to = Collections.unmodifiableSet(new LinkedHashSet<>(builder.to));
        this.subject = builder.subject;
        this.text = builder.text;
    }

    public Set<String> getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "MailMessage[to=" + to + ", subject=" + subject + "]";
    }

    public static class Builder {
        private final Set<String> to = new LinkedHashSet<>();
        private String subject;
        private String text;

        public Builder to(String address) {
            to.add(address);
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public MailMessage build() {
            return new MailMessage(this);
        }
    }
}
