/*
 * The most recent distinct user agents seen by the main filter, newest last, bounded in size; it
 * is filled only while collecting user agents is turned on.
 */
package org.obredor.atlaskerb.cache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LastUserAgentsCache {

    static final int MAX_SIZE = 100;

    private final LinkedHashSet<String> userAgents = new LinkedHashSet<>();

    public synchronized void put(String userAgent) {
        if (userAgent == null) {
            return;
        }
        userAgents.remove(userAgent);
        userAgents.add(userAgent);
        if (userAgents.size() > MAX_SIZE) {
            userAgents.remove(userAgents.iterator().next());
        }
    }

    public synchronized List<String> getUserAgents() {
        return new ArrayList<>(userAgents);
    }
}
