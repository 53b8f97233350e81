/*
 * Stand-in for the host's event system: hands events to their listeners.
 */
package com.atlassian.event.api;

public interface EventPublisher {

    /** Hands the event to every listener registered for its type. */
    void publish(Object event);
}
