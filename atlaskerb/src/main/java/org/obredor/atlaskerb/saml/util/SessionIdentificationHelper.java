/*
 * Writes a SAML session identification (the IdP's id, the NameID with its format and qualifiers,
 * and the SessionIndex) as JSON, for the session and the single logout cookie, and reads it back.
 * Reading text that is not such JSON throws an unchecked exception.
 */
package org.obredor.atlaskerb.saml.util;

import org.json.JSONObject;
import org.obredor.samllib.validation.SAMLSessionIdentification;

public final class SessionIdentificationHelper {

    private SessionIdentificationHelper() {
    }

    /** Throws org.json's JSONException (unchecked) when the text is not a JSON object with the IdP's id and the NameID. */
    public static SAMLSessionIdentification fromJson(String json) {
        JSONObject o = new JSONObject(json);
        return new SAMLSessionIdentification(o.getString("idpId"), o.getString("nameId"), o.optString("nameIdFormat", null),
                o.optString("nameQualifier", null), o.optString("spNameQualifier", null), o.optString("sessionIndex", null));
    }

    public static String toJson(SAMLSessionIdentification id) {
        return new JSONObject().put("idpId", id.getIdpId()).put("nameId", id.getNameId()).putOpt("nameIdFormat", id.getNameIdFormat())
                .putOpt("nameQualifier", id.getNameQualifier()).putOpt("spNameQualifier", id.getSpNameQualifier())
                .putOpt("sessionIndex", id.getSessionIndex()).toString();
    }
}
