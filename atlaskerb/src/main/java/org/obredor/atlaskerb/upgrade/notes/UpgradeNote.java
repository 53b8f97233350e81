/*
 * One upgrade note: a change made in a release (since) that an administrator may have to act on,
 * with its title, what changed, what to do, the key of the settings page to do it on (or null), the
 * log codes that show the change at work, whether it applies to this installation's configuration,
 * and the configured items it affects, each with a link relative to the admin pages. Immutable.
 */
package org.obredor.atlaskerb.upgrade.notes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.obredor.atlaskerb.utils.Version;

public final class UpgradeNote {

    /** APPLIES: the configuration is affected; CHECK: it may be; NOT_APPLICABLE: it is not. */
    public enum Status {
        APPLIES, CHECK, NOT_APPLICABLE
    }

    /** A configured item the note concerns, such as an identity provider, and its page. */
    public static final class Affected {
        private final String name;
        private final String relativePath;

        public Affected(String name, String relativePath) {
            this.name = name;
            this.relativePath = relativePath;
        }

        public String getName() {
            return name;
        }

        public String getRelativePath() {
            return relativePath;
        }
    }

    private final String id;
    private final Version since;
    private final String title;
    private final String change;
    private final String action;
    private final String linkKey;
    private final Status status;
    private final List<Affected> affected;
    private final List<String> logCodes;

    public UpgradeNote(String id, Version since, String title, String change, String action, String linkKey,
                       Status status, List<Affected> affected) {
        this(id, since, title, change, action, linkKey, status, affected, Collections.emptyList());
    }

    private UpgradeNote(String id, Version since, String title, String change, String action, String linkKey,
                        Status status, List<Affected> affected, List<String> logCodes) {
        this.id = id;
        this.since = since;
        this.title = title;
        this.change = change;
        this.action = action;
        this.linkKey = linkKey;
        this.status = status;
        this.affected = Collections.unmodifiableList(affected);
        this.logCodes = logCodes;
    }

    /** A copy of this note that names the log codes. */
    public UpgradeNote withLogCodes(String... codes) {
        return new UpgradeNote(id, since, title, change, action, linkKey, status, affected,
                Collections.unmodifiableList(Arrays.asList(codes)));
    }

    public String getId() {
        return id;
    }

    public Version getSince() {
        return since;
    }

    /** The release as text, "major.minor.patch". */
    public String getSinceVersion() {
        return since.getVersionNumber();
    }

    public String getTitle() {
        return title;
    }

    public String getChange() {
        return change;
    }

    public String getAction() {
        return action;
    }

    /** Null when the note names no settings page. */
    public String getLinkKey() {
        return linkKey;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isUsedByConfiguration() {
        return status != Status.NOT_APPLICABLE;
    }

    public List<Affected> getAffected() {
        return affected;
    }

    public List<String> getLogCodes() {
        return logCodes;
    }
}
