/*
 * Rewrites a Kerberos principal name with the admin's rewrite rules: the first rule whose regex
 * matches the whole name gives the result, with $1, $2... standing for its groups.
 */
package org.obredor.atlaskerb;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserMappingUtils {

    private static final Logger log = LoggerFactory.getLogger(UserMappingUtils.class);

    private UserMappingUtils() {
    }

    /** Empty when no rule matches; a rule whose regex does not compile is skipped. */
    public static Optional<String> transformUsername(String userPrincipalName, List<Tuple2<String, String>> rules) {
        if (userPrincipalName == null) {
            return Optional.empty();
        }
        for (Tuple2<String, String> rule : rules) {
            try {
                Matcher matcher = Pattern.compile(rule._1).matcher(userPrincipalName);
                if (matcher.matches()) {
                    return Optional.of(matcher.replaceFirst(rule._2));
                }
            } catch (PatternSyntaxException | IndexOutOfBoundsException e) {
                log.warn("Skipping the username rewrite rule '{}': {}", rule._1, e.getMessage());
            }
        }
        return Optional.empty();
    }
}
