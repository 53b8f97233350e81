/*
 * A plain stand-in for a SAML identity provider (a sign-in service), served by the stand-in host
 * under /standin-idp. It publishes its metadata (/standin-idp/metadata); at /standin-idp/sso it
 * takes an AuthnRequest (HTTP-Redirect or HTTP-POST), asks which seeded user signs in (no
 * password) and answers with a Response signed by its own key, posted to the request's assertion
 * consumer service by a self-submitting form. At /standin-idp/slo it answers a LogoutRequest with
 * a signed LogoutResponse, starts its own LogoutRequest for a user it signed in (?user=NAME), and
 * shows the SP's answer to that. Its key and self-signed certificate are kept in the home
 * directory. Every message is built with OpenSAML; tests may also build, change and sign them
 * through the public methods.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.saml.common.SignableSAMLObject;
import obredor.shaded.org.opensaml.saml.saml2.core.Assertion;
import obredor.shaded.org.opensaml.saml.saml2.core.Attribute;
import obredor.shaded.org.opensaml.saml.saml2.core.AttributeStatement;
import obredor.shaded.org.opensaml.saml.saml2.core.Audience;
import obredor.shaded.org.opensaml.saml.saml2.core.AudienceRestriction;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnContext;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnContextClassRef;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnStatement;
import obredor.shaded.org.opensaml.saml.saml2.core.Conditions;
import obredor.shaded.org.opensaml.saml.saml2.core.Issuer;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutResponse;
import obredor.shaded.org.opensaml.saml.saml2.core.NameID;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;
import obredor.shaded.org.opensaml.saml.saml2.core.SessionIndex;
import obredor.shaded.org.opensaml.saml.saml2.core.Status;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusCode;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusResponseType;
import obredor.shaded.org.opensaml.saml.saml2.core.Subject;
import obredor.shaded.org.opensaml.saml.saml2.core.SubjectConfirmation;
import obredor.shaded.org.opensaml.saml.saml2.core.SubjectConfirmationData;
import obredor.shaded.org.opensaml.core.xml.schema.XSString;
import obredor.shaded.org.opensaml.security.x509.BasicX509Credential;
import obredor.shaded.org.opensaml.xmlsec.SignatureSigningParameters;
import obredor.shaded.org.opensaml.xmlsec.crypto.XMLSigningUtil;
import obredor.shaded.org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureConstants;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureSupport;

import org.obredor.samllib.SamlInit;

public class SamlIdpStandin extends HttpServlet {

    public static final String PATH = "/standin-idp";
    private static final String ALIAS = "standin";

    private final Supplier<String> baseUrl;
    private final InMemoryCrowd crowd;
    private final BasicX509Credential credential;
    /** Per SP entity ID, its single logout address, learnt from its AuthnRequests. */
    private final Map<String, String> spLogoutUrls = new ConcurrentHashMap<>();
    /** Per user signed in: the SP entity ID and the SessionIndex given to it. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    /** Uses the key store at keyStore (with its password in keyStore.password), made when missing. */
    public SamlIdpStandin(Path keyStore, Supplier<String> baseUrl, InMemoryCrowd crowd) throws Exception {
        SamlInit.ensureInitialized();
        this.baseUrl = baseUrl;
        this.crowd = crowd;
        Path passwordFile = Path.of(keyStore + ".password");
        if (!Files.exists(keyStore) || !Files.exists(passwordFile)) {
            Files.writeString(passwordFile, SelfSignedCertificate.make(keyStore).password);
        }
        char[] password = Files.readString(passwordFile).toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, password);
        }
        credential = new BasicX509Credential((X509Certificate) ks.getCertificate(ALIAS), (PrivateKey) ks.getKey(ALIAS, password));
    }

    public String entityId() {
        return baseUrl.get() + PATH;
    }

    /** The DER bytes of the certificate its signatures are checked with. */
    public byte[] certificate() throws Exception {
        return credential.getEntityCertificate().getEncoded();
    }

    public String metadata() throws Exception {
        String base = entityId();
        // Both services are listed with the HTTP-Redirect binding only, though /sso also reads a
        // request posted by HTTP-POST as undeflated Base64; the metadata is built as a plain
        // string and carries no signature.
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
                + " entityID=\"" + base + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(certificate()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + base + "/slo\"/>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + base + "/sso\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        res.setHeader("Cache-Control", "no-store");
        try {
            if (path.equals(PATH + "/metadata")) {
                res.setContentType("application/samlmetadata+xml");
                res.getWriter().write(metadata());
            } else if (path.equals(PATH + "/sso")) {
                signIn(req, res);
            } else if (path.equals(PATH + "/slo")) {
                singleLogout(req, res);
            } else {
                res.sendError(404);
            }
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void signIn(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String encoded = req.getParameter("SAMLRequest");
        if (encoded == null) {
            res.sendError(400, "No SAMLRequest");
            return;
        }
        // A signature on the request, if any, is not checked, and the issuer and assertion
        // consumer address are used as the request gives them; an IdP working to the SAML profiles
        // checks that address against what it knows of the SP.
        XMLObject message = decode(encoded, "GET".equals(req.getMethod()));
        if (!(message instanceof AuthnRequest)) {
            res.sendError(400, "The SAMLRequest is not an AuthnRequest");
            return;
        }
        AuthnRequest authnRequest = (AuthnRequest) message;
        String user = req.getParameter("user");
        if (user == null || crowd.getUser(user) == null) {
            // The form posts the request on as plain Base64, the HTTP-POST binding's form.
            String xml = Base64.getEncoder().encodeToString(SerializeSupport.nodeToString(XMLObjectSupport.marshall(authnRequest))
                    .getBytes(StandardCharsets.UTF_8));
            page(res, "Sign in", (user == null ? "" : "<p id=\"error\">No such user.</p>")
                    + "<p>Sign in to " + esc(authnRequest.getIssuer() == null ? "?" : authnRequest.getIssuer().getValue()) + "</p>"
                    + "<form id=\"signin\" method=\"post\" action=\"" + esc(entityId()) + "/sso\">"
                    + "<p>Username: <input name=\"user\"></p>" + hidden("SAMLRequest", xml) + hidden("RelayState", req.getParameter("RelayState"))
                    + "<button type=\"submit\">Sign in</button></form>");
            return;
        }
        String acs = authnRequest.getAssertionConsumerServiceURL();
        String sp = authnRequest.getIssuer().getValue();
        // The SAML standard takes an SP's single logout address from the SP's metadata; here it is
        // the assertion consumer address with a trailing /login turned into /logout, and an
        // address without that ending is kept unchanged as the logout address.
        spLogoutUrls.put(sp, acs.replaceAll("/login$", "/logout"));
        Response response = response(user, authnRequest.getID(), acs, sp);
        // Only the latest sign-in of each user is kept, so after signing in to two SPs a logout
        // started here reaches the second alone; the SAML single logout profile has the IdP end
        // the session at every SP it signed the user in to.
        sessions.put(user, new String[]{sp, response.getAssertions().get(0).getAuthnStatements().get(0).getSessionIndex()});
        postForm(res, acs, "SAMLResponse", signAndEncode(response), req.getParameter("RelayState"));
    }

    private void singleLogout(HttpServletRequest req, HttpServletResponse res) throws Exception {
        boolean redirect = "GET".equals(req.getMethod());
        if (req.getParameter("SAMLRequest") != null) {
            // Neither this LogoutRequest's signature nor that of the LogoutResponse handled below
            // is checked, though the SAML profiles require logout messages sent by the Redirect or
            // POST binding to be signed.
            XMLObject message = decode(req.getParameter("SAMLRequest"), redirect);
            if (!(message instanceof LogoutRequest)) {
                res.sendError(400, "The SAMLRequest is not a LogoutRequest");
                return;
            }
            LogoutRequest request = (LogoutRequest) message;
            String sp = request.getIssuer() == null ? null : request.getIssuer().getValue();
            // An SP not seen logging in here is taken to use this plug-in's layout: its entity ID is
            // its login address, and its logout address is beside it.
            String destination = sp != null && sp.endsWith("/login") ? spLogoutUrls.getOrDefault(sp, sp.replaceAll("/login$", "/logout"))
                    : spLogoutUrls.get(sp);
            if (destination == null) {
                res.sendError(400, "Unknown service provider " + sp);
                return;
            }
            if (request.getNameID() != null) {
                // The user's session here is dropped and success is answered at once, with no
                // LogoutRequest sent to other SPs as a full IdP would send, no comparison of the
                // request's SessionIndex, and success even when the request names no user.
                sessions.remove(request.getNameID().getValue());
            }
            // The answer always goes back by HTTP-Redirect to the address worked out above,
            // whatever binding the request came by.
            res.sendRedirect(destination + "?" + redirectQuery(logoutResponse(request.getID(), destination, StatusCode.SUCCESS),
                    "SAMLResponse", req.getParameter("RelayState")));
        } else if (req.getParameter("SAMLResponse") != null) {
            XMLObject message = decode(req.getParameter("SAMLResponse"), redirect);
            String status = message instanceof StatusResponseType && ((StatusResponseType) message).getStatus() != null
                    ? ((StatusResponseType) message).getStatus().getStatusCode().getValue() : "(none)";
            page(res, "Signed out", "<p id=\"status\">" + esc(status) + "</p>");
        } else if (req.getParameter("user") != null) {
            String user = req.getParameter("user");
            String[] session = sessions.remove(user);
            if (session == null || spLogoutUrls.get(session[0]) == null) {
                res.sendError(400, "No session of " + user);
                return;
            }
            String destination = spLogoutUrls.get(session[0]);
            LogoutRequest request = logoutRequest(user, session[1], destination);
            res.sendRedirect(destination + "?" + redirectQuery(request, "SAMLRequest", null));
        } else {
            res.sendError(400, "Nothing to do");
        }
    }

    /** An unsigned Response to the request for the user, one assertion with a bearer confirmation. */
    public Response response(String user, String inResponseTo, String acs, String audienceUri) {
        Instant now = Instant.now();
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setInResponseTo(inResponseTo);
        response.setIssueInstant(now);
        response.setDestination(acs);
        response.setIssuer(issuer());
        response.setStatus(status(StatusCode.SUCCESS));

        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(newId());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(user);
        nameId.setFormat(NameID.UNSPECIFIED);
        subject.setNameID(nameId);
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setRecipient(acs);
        data.setInResponseTo(inResponseTo);
        data.setNotOnOrAfter(now.plusSeconds(300));
        confirmation.setSubjectConfirmationData(data);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);

        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusSeconds(60));
        conditions.setNotOnOrAfter(now.plusSeconds(300));
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setURI(audienceUri);
        restriction.getAudiences().add(audience);
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);

        AuthnStatement statement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        statement.setAuthnInstant(now);
        statement.setSessionIndex(newId());
        AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        // PasswordProtectedTransport is stated as the way the user signed in, although the sign-in
        // form asks for no password.
        classRef.setURI(AuthnContext.PPT_AUTHN_CTX);
        context.setAuthnContextClassRef(classRef);
        statement.setAuthnContext(context);
        assertion.getAuthnStatements().add(statement);

        com.atlassian.crowd.embedded.api.User stored = crowd.getUser(user);
        if (stored != null) {
            AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
            attributes.getAttributes().add(attribute("email", stored.getEmailAddress()));
            attributes.getAttributes().add(attribute("displayName", stored.getDisplayName()));
            assertion.getAttributeStatements().add(attributes);
        }
        response.getAssertions().add(assertion);
        return response;
    }

    /** An unsigned LogoutRequest naming the user's session at the SP. */
    public LogoutRequest logoutRequest(String user, String sessionIndex, String destination) {
        LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        request.setID(newId());
        request.setIssueInstant(Instant.now());
        request.setDestination(destination);
        request.setIssuer(issuer());
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(user);
        nameId.setFormat(NameID.UNSPECIFIED);
        request.setNameID(nameId);
        if (sessionIndex != null) {
            SessionIndex index = build(SessionIndex.DEFAULT_ELEMENT_NAME);
            index.setValue(sessionIndex);
            request.getSessionIndexes().add(index);
        }
        return request;
    }

    /** An unsigned LogoutResponse with the status code. */
    public LogoutResponse logoutResponse(String inResponseTo, String destination, String statusCode) {
        LogoutResponse response = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setInResponseTo(inResponseTo);
        response.setIssueInstant(Instant.now());
        response.setDestination(destination);
        response.setIssuer(issuer());
        response.setStatus(status(statusCode));
        return response;
    }

    /** Signs the message's XML with this IdP's key (certificate in KeyInfo); Base64, as HTTP-POST sends it. */
    public String signAndEncode(SignableSAMLObject message) throws Exception {
        SignatureSigningParameters parameters = new SignatureSigningParameters();
        parameters.setSigningCredential(credential);
        parameters.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        parameters.setSignatureReferenceDigestMethod(SignatureConstants.ALGO_ID_DIGEST_SHA256);
        parameters.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
        keyInfo.setEmitEntityCertificate(true);
        parameters.setKeyInfoGenerator(keyInfo.newInstance());
        SignatureSupport.signObject(message, parameters);
        return Base64.getEncoder().encodeToString(SerializeSupport.nodeToString(XMLObjectSupport.marshall(message))
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The HTTP-Redirect binding's query (deflated message, RelayState, SigAlg, Signature) signed with this IdP's key. */
    public String redirectQuery(SignableSAMLObject message, String paramName, String relayState) throws Exception {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(SerializeSupport.nodeToString(XMLObjectSupport.marshall(message)).getBytes(StandardCharsets.UTF_8));
        }
        String query = paramName + "=" + url(Base64.getEncoder().encodeToString(deflated.toByteArray()))
                + (relayState == null ? "" : "&RelayState=" + url(relayState))
                + "&SigAlg=" + url(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        byte[] signature = XMLSigningUtil.signWithURI(credential, SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256,
                query.getBytes(StandardCharsets.UTF_8));
        return query + "&Signature=" + url(Base64.getEncoder().encodeToString(signature));
    }

    private static XMLObject decode(String encoded, boolean deflated) throws Exception {
        byte[] bytes = Base64.getMimeDecoder().decode(encoded);
        InputStream in = new ByteArrayInputStream(bytes);
        if (deflated) {
            in = new InflaterInputStream(in, new Inflater(true));
        }
        return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(), in);
    }

    private Issuer issuer() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(entityId());
        return issuer;
    }

    private static Status status(String code) {
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(code);
        status.setStatusCode(statusCode);
        return status;
    }

    private static Attribute attribute(String name, String value) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        XSString text = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilderOrThrow(XSString.TYPE_NAME)
                .buildObject(obredor.shaded.org.opensaml.saml.saml2.core.AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        text.setValue(value);
        attribute.getAttributeValues().add(text);
        return attribute;
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(javax.xml.namespace.QName name) {
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilderOrThrow(name).buildObject(name);
    }

    private static String newId() {
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static void postForm(HttpServletResponse res, String action, String name, String value, String relayState) throws IOException {
        page(res, "Signing in", "<form id=\"post\" method=\"post\" action=\"" + esc(action) + "\">" + hidden(name, value)
                + hidden("RelayState", relayState) + "<button type=\"submit\">Continue</button></form>"
                + "<script>document.getElementById('post').submit();</script>");
    }

    private static void page(HttpServletResponse res, String title, String body) throws IOException {
        res.setContentType("text/html;charset=UTF-8");
        res.getWriter().write("<!DOCTYPE html><html><head><title>" + esc(title) + " - IdP stand-in</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static String hidden(String name, String value) {
        return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static String url(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
