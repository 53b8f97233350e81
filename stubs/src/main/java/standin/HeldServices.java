/*
 * Stand-in for the host services the plug-in only holds, or only tells something: SAL's
 * TransactionTemplate and AuthenticationController, the EventPublisher (which logs the events), the
 * PluginAccessor (which knows the one plug-in the host loads, as its descriptor declares it) and
 * Bitbucket's UserAdminService.
 */
package standin;

import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeldServices implements TransactionTemplate, AuthenticationController, EventPublisher, PluginAccessor, UserAdminService {

    private static final Logger log = LoggerFactory.getLogger(HeldServices.class);

    private final PluginDescriptor descriptor;

    public HeldServices(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** The stand-in host has no listeners: an event is logged. */
    @Override
    public void publish(Object event) {
        log.info("Event published: {}", event);
    }

    /** The loaded plug-in when the key is its descriptor's, else null (no other plug-in is installed). */
    @Override
    public Plugin getPlugin(String key) {
        if (!descriptor.key.equals(key)) {
            return null;
        }
        PluginInformation information = new PluginInformation(descriptor.version);
        return () -> information;
    }
}
