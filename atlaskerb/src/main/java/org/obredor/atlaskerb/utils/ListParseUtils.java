/*
 * Joins list items into one line of text.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.Seq;

public final class ListParseUtils {

    private ListParseUtils() {
    }

    public static String listToSeparatedString(Seq<String> items, KssoStringUtils.StringLiteral separator) {
        return items.mkString(separator.getValue());
    }
}
