/*
 * String constants the plug-in joins and splits text with.
 */
package org.obredor.atlaskerb.utils;

public final class KssoStringUtils {

    private KssoStringUtils() {
    }

    public enum StringLiteral {
        COMMA_AND_SPACE(", ");

        private final String value;

        StringLiteral(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
