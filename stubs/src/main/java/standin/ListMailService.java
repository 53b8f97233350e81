/*
 * Stand-in for Bitbucket's MailService: whether a mail server is configured is a setting, and
 * the mails submitted are kept in a list instead of being sent.
 */
package standin;

import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListMailService implements MailService {

    private volatile boolean hostConfigured;
    private final List<MailMessage> sent = new CopyOnWriteArrayList<>();

    public ListMailService(boolean hostConfigured) {
        this.hostConfigured = hostConfigured;
    }

    @Override
    public boolean isHostConfigured() {
        return hostConfigured;
    }

    public void setHostConfigured(boolean hostConfigured) {
        this.hostConfigured = hostConfigured;
    }

    /** Refused when no mail server is configured. */
    @Override
    public void submit(MailMessage message) {
        if (!hostConfigured) {
            throw new IllegalStateException("No mail server is configured");
        }
        sent.add(message);
    }

    /** The mails submitted so far, oldest first. */
    public List<MailMessage> getSent() {
        return List.copyOf(sent);
    }
}
