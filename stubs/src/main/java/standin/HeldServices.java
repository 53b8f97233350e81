/*
 * Stand-in for the host services the plug-in only holds, or only tells something: SAL's
 * TransactionTemplate and AuthenticationController, the EventPublisher (which logs the events), the
 * PluginAccessor and Bitbucket's UserAdminService.
 */
package standin;

import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeldServices implements TransactionTemplate, AuthenticationController, EventPublisher, PluginAccessor, UserAdminService {

    private static final Logger log = LoggerFactory.getLogger(HeldServices.class);

    /** The stand-in host has no listeners: an event is logged. */
    @Override
    public void publish(Object event) {
        log.info("Event published: {}", event);
    }
}
