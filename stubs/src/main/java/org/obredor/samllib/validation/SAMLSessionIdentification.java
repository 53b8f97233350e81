/*
 * Replacement for the maker's SAML service-provider library: what identifies a user's SAML session
 * at the IdP (the IdP's id in the plug-in, the NameID with its format and qualifiers, and the
 * SessionIndex), kept from the login's assertion so that a LogoutRequest can name the session and
 * an IdP's LogoutRequest can be matched against it.
 */
package org.obredor.samllib.validation;

import java.util.Objects;

public class SAMLSessionIdentification {

    /** How closely an IdP's LogoutRequest must name the local session before it is ended. */
    public enum ValidationPolicy {
        /** The NameID must match, and the SessionIndex too when the request names any. */
        NAME_ID_AND_SESSION_INDEX,
        /** The NameID must match. */
        NAME_ID,
        /** Any valid LogoutRequest from the IdP ends the local session. */
        NONE;

        public static ValidationPolicy getDefault() {
            return NAME_ID_AND_SESSION_INDEX;
        }
    }

    private final String idpId;
    private final String nameId;
    private final String nameIdFormat;
    private final String nameQualifier;
    private final String spNameQualifier;
    private final String sessionIndex;

    /** Every value but idpId and nameId may be null. */
    public SAMLSessionIdentification(String idpId, String nameId, String nameIdFormat, String nameQualifier,
            String spNameQualifier, String sessionIndex) {
        this.idpId = idpId;
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.nameQualifier = nameQualifier;
        this.spNameQualifier = spNameQualifier;
        this.sessionIndex = sessionIndex;
    }

    public String getIdpId() {
        return idpId;
    }

    public String getNameId() {
        return nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public String getNameQualifier() {
        return nameQualifier;
    }

    public String getSpNameQualifier() {
        return spNameQualifier;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SAMLSessionIdentification)) {
            return false;
        }
        SAMLSessionIdentification other = (SAMLSessionIdentification) o;
        return Objects.equals(idpId, other.idpId) && Objects.equals(nameId, other.nameId)
                && Objects.equals(nameIdFormat, other.nameIdFormat) && Objects.equals(nameQualifier, other.nameQualifier)
                && Objects.equals(spNameQualifier, other.spNameQualifier) && Objects.equals(sessionIndex, other.sessionIndex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(idpId, nameId, nameIdFormat, nameQualifier, spNameQualifier, sessionIndex);
    }

    @Override
    public String toString() {
        return "SAMLSessionIdentification{idpId=" + idpId + ", nameId=" + nameId + ", nameIdFormat=" + nameIdFormat
                + ", nameQualifier=" + nameQualifier + ", spNameQualifier=" + spNameQualifier
                + ", sessionIndex=" + sessionIndex + "}";
    }
}
