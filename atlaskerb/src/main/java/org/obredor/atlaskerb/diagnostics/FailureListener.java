/*
 * Keeps count of the authentication failures the intercepts report, per way of logging in, for
 * diagnostics.
 */
package org.obredor.atlaskerb.diagnostics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FailureListener {

    private static final Logger log = LoggerFactory.getLogger(FailureListener.class);

    /**
     * Failure counts keyed by the method's enum name, or by "other" when no method is given.
     */
    private final Map<String, AtomicLong> failures = new ConcurrentHashMap<>();

    public void loginFailed(AuthMethod authMethod, String message) {
        String key = authMethod == null ? "other" : authMethod.name();
        // computeIfAbsent and incrementAndGet keep concurrent failures from losing counts, so a
        // method's first failure yields 1, its second 2.
        long count = failures.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
        // The count and message show only when debug logging is on.
        log.debug("Authentication failure {} with {}: {}", count, key, message);
    }
}
