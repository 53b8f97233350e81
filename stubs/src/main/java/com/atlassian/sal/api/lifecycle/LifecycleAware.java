/*
 * Stand-in for the host's SAL API: a component told when the plug-in is up.
 */
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {

    /** Called once, after the host and the plug-in have started. */
    void onStart();
}
