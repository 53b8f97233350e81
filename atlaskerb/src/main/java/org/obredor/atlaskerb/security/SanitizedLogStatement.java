/*
 * A log line made safe from log injection: line breaks and other control characters in text that
 * may come from a request are replaced by '_' before the line is logged.
 */
package org.obredor.atlaskerb.security;

import java.util.function.Consumer;

public final class SanitizedLogStatement {

    private final String statement;

    private SanitizedLogStatement(String statement) {
        this.statement = statement;
    }

    public static SanitizedLogStatement of(Object statement) {
        return new SanitizedLogStatement(String.valueOf(statement).replaceAll("\\p{Cntrl}", "_"));
    }

    public void andThenLog(Consumer<String> logger) {
        logger.accept(statement);
    }
}
