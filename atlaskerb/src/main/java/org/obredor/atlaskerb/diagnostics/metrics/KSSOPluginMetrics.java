/*
 * The plug-in's Prometheus metrics, registered once in the default registry of the class loader
 * that loads them.
 */
package org.obredor.atlaskerb.diagnostics.metrics;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Summary;

public final class KSSOPluginMetrics {

    /** How long resolving a user in one directory takes, in seconds. */
    public static final Summary resolveUserInDirectoryLatency = register(Summary.build()
            .name("ksso_resolve_user_in_directory_latency_seconds")
            .help("Time taken to resolve a user in one user directory.")
            .quantile(0.5, 0.05)
            .quantile(0.95, 0.01)
            .create());

    private KSSOPluginMetrics() {
    }

    /** A reloaded plug-in finds its metric already registered and keeps counting in its own copy. */
    private static <T extends io.prometheus.client.Collector> T register(T collector) {
        try {
            CollectorRegistry.defaultRegistry.register(collector);
        } catch (IllegalArgumentException alreadyRegistered) {
            // The earlier copy stays registered.
        }
        return collector;
    }
}
