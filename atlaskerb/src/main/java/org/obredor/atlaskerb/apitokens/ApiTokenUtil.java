/*
 * The API-token types the token pages share: a token as a page shows it, who may have tokens, the
 * lifetimes a user may choose from, and the conversion of a lifetime to days.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ApiTokenUtil {

    private ApiTokenUtil() {
    }

    /** Which users who are not system admins may have tokens: by their groups, all, or none. */
    public enum TokenUserPermission {
        USER_GROUPS, ALL_USERS, NO_USERS
    }

    /** A stored token as the pages show it; the owner's name is the host's current spelling of it. */
    public static class ApiTokenRepresentation {
        private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

        private final int id;
        private final String alias;
        private final String owner;
        private final String created;
        private final String expires;
        private final boolean expired;

        public ApiTokenRepresentation(ApiTokenEntity entity, UserManager userManager, ApiTokenService apiTokenService) {
            UserProfile profile = userManager.getUserProfile(entity.getUsername());
            this.id = entity.getId();
            this.alias = entity.getAlias();
            this.owner = profile == null ? entity.getUsername() : profile.getUsername();
            this.created = DATE.format(Instant.ofEpochMilli(entity.getCreated())) + " UTC";
            this.expires = DATE.format(Instant.ofEpochMilli(entity.getExpires())) + " UTC";
            this.expired = apiTokenService.isExpired(entity);
        }

        public int getId() {
            return id;
        }

        public String getAlias() {
            return alias;
        }

        public String getOwner() {
            return owner;
        }

        public String getCreated() {
            return created;
        }

        public String getExpires() {
            return expires;
        }

        public boolean isExpired() {
            return expired;
        }
    }

    /** A lifetime a user may choose for a new token: its label and its length in days. */
    public static class DatePair {
        private static final int[] STANDARD_DAYS = {1, 7, 30, 60, 90, 180, 365};

        private final String label;
        private final long days;

        public DatePair(String label, long days) {
            this.label = label;
            this.days = days;
        }

        /** The standard lifetimes no longer than maxMillis, and maxMillis itself (in whole days) when it is not one of them. */
        public static List<DatePair> getDurationOptionsRestricted(long maxMillis) {
            long maxDays = Time.convertMillisToDays(maxMillis);
            List<DatePair> options = new ArrayList<>();
            for (int days : STANDARD_DAYS) {
                if (days <= maxDays) {
                    options.add(new DatePair(days == 1 ? "1 day" : days + " days", days));
                }
            }
            if (maxDays > 0 && options.stream().noneMatch(option -> option.days == maxDays)) {
                options.add(new DatePair(maxDays + " days", maxDays));
            }
            return options;
        }

        public String getLabel() {
            return label;
        }

        public long getDays() {
            return days;
        }
    }

    public static final class Time {
        private Time() {
        }

        /** Whole days, rounded down. */
        public static long convertMillisToDays(long millis) {
            return TimeUnit.MILLISECONDS.toDays(millis);
        }
    }
}
