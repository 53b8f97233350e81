/*
 * Reads the Kerberos username rewrite rules the admin saved as a JSON array. Each element is an
 * object {"regex": "...", "replacement": "..."}; the order of the array is the order the rules are
 * tried in.
 */
package org.obredor.atlaskerb.userlookup;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CheckTransformationHelper {

    private CheckTransformationHelper() {
    }

    /** Pairs of (regex, replacement); an element without a regex is left out. */
    public static List<Tuple2<String, String>> getRegexTuplesFromJsonArray(JSONArray rules) {
        List<Tuple2<String, String>> tuples = new ArrayList<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            String regex = rule.optString("regex", "");
            if (!regex.isEmpty()) {
                tuples.add(Tuple.of(regex, rule.optString("replacement", "")));
            }
        }
        return tuples;
    }
}
