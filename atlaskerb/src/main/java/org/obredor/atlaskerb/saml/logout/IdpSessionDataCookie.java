/*
 * Signs the value of the IdP session cookie (ksso_idp_session_data) with an HMAC-SHA256 over a
 * secret, so the IdP session data it carries can't be changed or made up in the browser. The
 * signed form is "<value>.<mac>", the MAC Base64url without padding; the value is Base64 and holds
 * no dot.
 */
package org.obredor.atlaskerb.saml.logout;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public final class IdpSessionDataCookie {

    private IdpSessionDataCookie() {
    }

    public static String sign(String base64Value, String key) {
        return base64Value + "." + mac(base64Value, key);
    }

    /** The signed value; null when the cookie is missing, unsigned or its MAC doesn't match. */
    public static String verify(String cookieValue, String key) {
        int dot = StringUtils.lastIndexOf(cookieValue, '.');
        if (dot <= 0) {
            return null;
        }
        String value = cookieValue.substring(0, dot);
        byte[] expected = mac(value, key).getBytes(StandardCharsets.US_ASCII);
        byte[] given = cookieValue.substring(dot + 1).getBytes(StandardCharsets.US_ASCII);
        return MessageDigest.isEqual(expected, given) ? value : null;
    }

    private static String mac(String value, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    }
}
