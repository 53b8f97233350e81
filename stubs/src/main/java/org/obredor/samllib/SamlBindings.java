/*
 * Replacement for the maker's SAML service-provider library: the SAML 2.0 HTTP-Redirect and
 * HTTP-POST bindings. It sends a message (Redirect: deflated in the query, signed over the query;
 * POST: an auto-submitting form, the XML signed), reads one from a request, and checks the
 * signatures of received messages with OpenSAML's validators.
 */
package org.obredor.samllib;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import net.shibboleth.utilities.java.support.xml.XMLParserException;

import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import obredor.shaded.org.opensaml.core.xml.io.MarshallingException;
import obredor.shaded.org.opensaml.core.xml.io.UnmarshallingException;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.saml.common.SignableSAMLObject;
import obredor.shaded.org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import obredor.shaded.org.opensaml.security.SecurityException;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.security.credential.CredentialSupport;
import obredor.shaded.org.opensaml.security.x509.X509Credential;
import obredor.shaded.org.opensaml.xmlsec.SignatureSigningParameters;
import obredor.shaded.org.opensaml.xmlsec.crypto.XMLSigningUtil;
import obredor.shaded.org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import obredor.shaded.org.opensaml.xmlsec.signature.Signature;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureConstants;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureException;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureSupport;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureValidator;

import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.xml.XmlUtils;

final class SamlBindings {

    /** Inflated Redirect-binding messages larger than this are refused. */
    private static final int MAX_MESSAGE_BYTES = 1 << 20;

    private SamlBindings() {
    }

    /**
     * Sends the message to the destination by HTTP-Redirect, signed over the query string when a
     * credential is given. paramName is SAMLRequest or SAMLResponse.
     */
    static void sendRedirect(SignableSAMLObject message, String paramName, String destination, String relayState,
            Credential credential, HttpServletResponseFacade res) throws IOException {
        String xml = XmlUtils.serializeXml(marshall(message));
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder query = new StringBuilder(paramName).append('=')
                .append(urlEncode(Base64.getEncoder().encodeToString(deflated.toByteArray())));
        if (relayState != null) {
            query.append("&RelayState=").append(urlEncode(relayState));
        }
        if (credential != null) {
            String sigAlg = signatureAlgorithm(credential);
            query.append("&SigAlg=").append(urlEncode(sigAlg));
            try {
                byte[] signature = XMLSigningUtil.signWithURI(credential, sigAlg, query.toString().getBytes(StandardCharsets.UTF_8));
                query.append("&Signature=").append(urlEncode(Base64.getEncoder().encodeToString(signature)));
            } catch (SecurityException e) {
                throw new IllegalStateException("Could not sign the SAML message", e);
            }
        }
        res.setHeader("Cache-Control", "no-cache, no-store");
        res.sendRedirect(destination + (destination.contains("?") ? "&" : "?") + query);
    }

    /** Sends the message to the destination by HTTP-POST: a form the browser submits at once. */
    static void sendPost(SignableSAMLObject message, String paramName, String destination, String relayState,
            Credential credential, HttpServletResponseFacade res) throws IOException {
        if (credential != null) {
            signXml(message, credential);
        }
        String encoded = Base64.getEncoder().encodeToString(
                XmlUtils.serializeXml(marshall(message)).getBytes(StandardCharsets.UTF_8));
        res.setHeader("Cache-Control", "no-cache, no-store");
        res.setContentType("text/html;charset=UTF-8");
        PrintWriter out = res.getWriter();
        out.print("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Single sign-on</title></head>"
                + "<body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + html(destination) + "\">"
                + "<input type=\"hidden\" name=\"" + paramName + "\" value=\"" + encoded + "\"/>");
        if (relayState != null) {
            out.print("<input type=\"hidden\" name=\"RelayState\" value=\"" + html(relayState) + "\"/>");
        }
        out.print("<noscript><p>Press Continue to go on.</p><input type=\"submit\" value=\"Continue\"/></noscript>"
                + "</form></body></html>");
        out.flush();
    }

    /**
     * The message in the request parameter: deflated when the request is a GET (HTTP-Redirect),
     * plain Base64 otherwise (HTTP-POST).
     */
    static XMLObject decode(HttpServletRequestFacade req, String paramName) throws IOException {
        String value = req.getParameter(paramName);
        if (value == null) {
            throw new IOException("The request carries no " + paramName);
        }
        byte[] bytes = Base64.getMimeDecoder().decode(value);
        InputStream in = new ByteArrayInputStream(bytes);
        if ("GET".equalsIgnoreCase(req.getMethod())) {
            in = new ByteArrayInputStream(inflate(bytes));
        }
        try {
            return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(), in);
        } catch (XMLParserException | UnmarshallingException e) {
            throw new IOException("The " + paramName + " is not a readable SAML message: " + e.getMessage(), e);
        }
    }

    private static byte[] inflate(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_MESSAGE_BYTES) {
                    throw new IOException("The SAML message is too large");
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Checks the signature a received message carries: over the query string for a GET
     * (HTTP-Redirect), in the XML otherwise. Null when it is valid and made by a trusted IdP key,
     * else why not.
     */
    static String checkMessageSignature(HttpServletRequestFacade req, String paramName, SignableSAMLObject message,
            ServiceProviderSpi spi) {
        if ("GET".equalsIgnoreCase(req.getMethod())) {
            return checkRedirectSignature(req.getQueryString(), paramName, spi.getAllIdentityProviderCredentials());
        }
        if (!message.isSigned()) {
            return "the message is not signed";
        }
        return checkXmlSignature(message.getSignature(), spi.getIdentityProviderCredentials(message.getSignature()));
    }

    /** Null when the XML signature follows the SAML profile and one of the credentials verifies it. */
    static String checkXmlSignature(Signature signature, List<Credential> credentials) {
        try {
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (SignatureException e) {
            return "the signature does not follow the SAML signature profile: " + e.getMessage();
        }
        if (credentials == null || credentials.isEmpty()) {
            return "the signature was made with a key that is not trusted for this identity provider";
        }
        for (Credential credential : credentials) {
            try {
                SignatureValidator.validate(signature, credential);
                return null;
            } catch (SignatureException e) {
                // try the next trusted key
            }
        }
        return "the signature does not verify with any key trusted for this identity provider";
    }

    private static String checkRedirectSignature(String queryString, String paramName, List<Credential> credentials) {
        Map<String, String> raw = new HashMap<>();
        for (String pair : queryString == null ? new String[0] : queryString.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                raw.putIfAbsent(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (raw.get("Signature") == null || raw.get("SigAlg") == null) {
            return "the message is not signed";
        }
        // The signed octets are the parameters exactly as they were sent, in this order.
        String signed = paramName + "=" + raw.get(paramName)
                + (raw.containsKey("RelayState") ? "&RelayState=" + raw.get("RelayState") : "")
                + "&SigAlg=" + raw.get("SigAlg");
        String sigAlg = URLDecoder.decode(raw.get("SigAlg"), StandardCharsets.UTF_8);
        byte[] signature;
        try {
            signature = Base64.getMimeDecoder().decode(URLDecoder.decode(raw.get("Signature"), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return "the signature is not Base64";
        }
        for (Credential credential : credentials == null ? List.<Credential>of() : credentials) {
            try {
                if (XMLSigningUtil.verifyWithURI(credential, sigAlg, signature, signed.getBytes(StandardCharsets.UTF_8))) {
                    return null;
                }
            } catch (SecurityException e) {
                return "the signature algorithm " + sigAlg + " cannot be used: " + e.getMessage();
            }
        }
        return "the signature does not verify with any key trusted for this identity provider";
    }

    /** Signs the XML of the message (enveloped, exclusive c14n, SHA-256), with the certificate in KeyInfo. */
    static void signXml(SignableSAMLObject message, Credential credential) {
        SignatureSigningParameters parameters = new SignatureSigningParameters();
        parameters.setSigningCredential(credential);
        parameters.setSignatureAlgorithm(signatureAlgorithm(credential));
        parameters.setSignatureReferenceDigestMethod(SignatureConstants.ALGO_ID_DIGEST_SHA256);
        parameters.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        if (credential instanceof X509Credential) {
            X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
            keyInfo.setEmitEntityCertificate(true);
            parameters.setKeyInfoGenerator(keyInfo.newInstance());
        }
        try {
            SignatureSupport.signObject(message, parameters);
        } catch (SecurityException | MarshallingException | SignatureException e) {
            throw new IllegalStateException("Could not sign the SAML message", e);
        }
    }

    private static String signatureAlgorithm(Credential credential) {
        Key key = CredentialSupport.extractSigningKey(credential);
        if (key != null && "EC".equals(key.getAlgorithm())) {
            return SignatureConstants.ALGO_ID_SIGNATURE_ECDSA_SHA256;
        }
        return SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256;
    }

    static org.w3c.dom.Element marshall(XMLObject message) {
        try {
            return XMLObjectSupport.marshall(message);
        } catch (MarshallingException e) {
            throw new IllegalStateException("Could not marshall the SAML message", e);
        }
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String html(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
