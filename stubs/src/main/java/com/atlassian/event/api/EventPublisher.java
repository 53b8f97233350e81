/*
 * Stand-in for the host's event system: hands events to their listeners. The plug-in only holds
 * it.
 */
package com.atlassian.event.api;

public interface EventPublisher {

    /** Hands the event to the host's listeners. */
    void publish(Object event);
}
