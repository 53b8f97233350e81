/*
 * Runs host Crowd calls with the thread's context class loader set to Crowd's own, as some of
 * Crowd's searches load classes through it; closing the scope puts the previous loader back.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.crowd.embedded.api.CrowdService;

public final class CrowdClassLoaderUtil {

    private CrowdClassLoaderUtil() {
    }

    public static Scope withCrowdClassLoader() {
        Thread thread = Thread.currentThread();
        Scope scope = new Scope(thread, thread.getContextClassLoader());
        thread.setContextClassLoader(CrowdService.class.getClassLoader());
        return scope;
    }

    public static final class Scope implements AutoCloseable {

        private final Thread thread;
        private final ClassLoader previous;

        private Scope(Thread thread, ClassLoader previous) {
            this.thread = thread;
            this.previous = previous;
        }

        @Override
        public void close() {
            thread.setContextClassLoader(previous);
        }
    }
}
