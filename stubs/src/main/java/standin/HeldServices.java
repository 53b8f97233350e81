/*
 * Stand-in for the host services the plug-in only holds and never calls: SAL's
 * TransactionTemplate and AuthenticationController, the PluginAccessor and Bitbucket's
 * UserAdminService; and the EventPublisher, which has no listeners here.
 */
package standin;

import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class HeldServices implements TransactionTemplate, AuthenticationController, EventPublisher, PluginAccessor, UserAdminService {

    /** The stand-in host registers no event listeners, so an event reaches no one. */
    @Override
    public void publish(Object event) {
    }
}
