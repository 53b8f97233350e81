/*
 * Stand-in for the host services the plug-in only holds and never calls: SAL's
 * TransactionTemplate and AuthenticationController, the EventPublisher, the PluginAccessor and
 * Bitbucket's UserAdminService.
 */
package standin;

import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class HeldServices implements TransactionTemplate, AuthenticationController, EventPublisher, PluginAccessor, UserAdminService {
}
