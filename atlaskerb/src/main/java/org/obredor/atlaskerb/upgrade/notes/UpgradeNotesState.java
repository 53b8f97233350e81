/*
 * What has been recorded about the upgrade notes: which note ids are required (applied to this
 * installation after an upgrade), and per note id who verified it, when and how, or who took a
 * verification back and when. Kept in the settings as JSON text; parse reads back what serialize
 * writes, and nothing stored is an empty state.
 */
package org.obredor.atlaskerb.upgrade.notes;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class UpgradeNotesState {

    /** Who did something to a note and when; the action text is null for a taken-back verification. */
    public static final class Mark {
        private final String by;
        private final String date;
        private final String action;

        Mark(String by, String date, String action) {
            this.by = by;
            this.date = date;
            this.action = action;
        }

        public String getBy() {
            return by;
        }

        public String getDate() {
            return date;
        }

        public String getAction() {
            return action;
        }

        private JSONObject toJson() {
            return new JSONObject().put("by", by).put("date", date).putOpt("action", action);
        }

        private static Mark fromJson(JSONObject json) {
            return new Mark(json.optString("by", null), json.optString("date", null), json.optString("action", null));
        }
    }

    private final Set<String> required = new LinkedHashSet<>();
    private final Map<String, Mark> verified = new LinkedHashMap<>();
    private final Map<String, Mark> unverified = new LinkedHashMap<>();

    public static UpgradeNotesState parse(String text) {
        UpgradeNotesState state = new UpgradeNotesState();
        if (StringUtils.isBlank(text)) {
            return state;
        }
        JSONObject json = new JSONObject(text);
        JSONArray required = json.optJSONArray("required");
        for (int i = 0; required != null && i < required.length(); i++) {
            state.required.add(required.getString(i));
        }
        readMarks(json.optJSONObject("verified"), state.verified);
        readMarks(json.optJSONObject("unverified"), state.unverified);
        return state;
    }

    private static void readMarks(JSONObject json, Map<String, Mark> into) {
        if (json != null) {
            json.keySet().forEach(id -> into.put(id, Mark.fromJson(json.getJSONObject(id))));
        }
    }

    public String serialize() {
        JSONObject json = new JSONObject().put("required", new JSONArray(required));
        json.put("verified", marks(verified)).put("unverified", marks(unverified));
        return json.toString();
    }

    private static JSONObject marks(Map<String, Mark> marks) {
        JSONObject json = new JSONObject();
        marks.forEach((id, mark) -> json.put(id, mark.toJson()));
        return json;
    }

    public void require(List<String> ids) {
        required.addAll(ids);
    }

    /** Records the same verification for each id; a verification taken back earlier is forgotten. */
    public void verify(List<String> ids, String by, String date, String action) {
        for (String id : ids) {
            verified.put(id, new Mark(by, date, action));
            unverified.remove(id);
        }
    }

    /** Takes back the id's verification, recording who did so and when. */
    public void unverify(String id, String by, String date) {
        verified.remove(id);
        unverified.put(id, new Mark(by, date, null));
    }

    /** A required old id becomes its replacements. */
    public void replaceRequired(String oldId, List<String> newIds) {
        if (required.remove(oldId)) {
            required.addAll(newIds);
        }
    }

    public void retainRequired(Set<String> ids) {
        required.retainAll(ids);
    }

    public boolean isRequired(String id) {
        return required.contains(id);
    }

    /** Null when the note is not verified. */
    public Mark getVerification(String id) {
        return verified.get(id);
    }

    /** Null unless the note's verification was taken back. */
    public Mark getUnverification(String id) {
        return unverified.get(id);
    }
}
