/*
 * Builds, for each identity provider configuration, the service-provider callbacks that the SAML
 * library drives during login and single logout, and turns failed validations into logged and
 * displayed explanations. getInstance wraps a SamlIdpConfiguration in the inner SpConfSpi, which
 * supplies addresses, issuer, credentials and the outgoing AuthnRequest, and then receives the
 * validation outcome. A successful response is evaluated and then goes to test recording, an
 * enablement or license refusal, or post-processing that ends in a product login, an anonymous
 * browsing session or an error page. A failed response has each result type mapped by
 * failureMessage to one of the static message builders; the messages are deduplicated, logged and
 * rendered. The replay cache, the authn-state cache and the request ID generator are created once
 * here and shared by every SpConfSpi.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.directory.SynchronisableDirectoryProperties;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.runtimetrust.Fingerprint;
import com.kantegasso.servlet.http.CookieFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import obredor.shaded.org.opensaml.core.xml.io.MarshallingException;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnContextClassRef;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.EncryptedAssertion;
import obredor.shaded.org.opensaml.saml.saml2.core.Issuer;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.NameIDPolicy;
import obredor.shaded.org.opensaml.saml.saml2.core.RequestedAuthnContext;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;
import obredor.shaded.org.opensaml.saml.saml2.core.Status;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusCode;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusMessage;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.NameIDPolicyBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.RequestedAuthnContextBuilder;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.storage.ReplayCache;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptedData;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptedKey;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptionMethod;
import obredor.shaded.org.opensaml.xmlsec.signature.Signature;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Certificate;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Data;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.GroupEvaluation;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.identityproviders.postprocessing.SsoLoginPostProcessor;
import org.obredor.atlaskerb.identityproviders.postprocessing.SsoPostProcessingResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.cache.AtlassianAuthnStateCache;
import org.obredor.atlaskerb.saml.cache.AtlassianCacheStorageService;
import org.obredor.atlaskerb.saml.logout.IdpSessionDataCookie;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelper;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelperFactory;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.CrowdClassLoaderUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.obredor.samllib.IdGenerator;
import org.obredor.samllib.cache.SamlReplayCache;
import org.obredor.samllib.crossplatform.AuthnContextClassRefFacade;
import org.obredor.samllib.crossplatform.SamlTimeUtils;
import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.ValidationResult;
import org.obredor.samllib.xml.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component holding the services every per-IdP SpConfSpi needs, plus static message
 * builders that can be called without an instance.
 */
@Component
public class ServiceProviderFactory 
{
    private static final Logger log = LoggerFactory.getLogger(ServiceProviderFactory.class);

    private final ConnectorConfManager connectorConfManager;
    private final IdpConfManager idpConfManager;
    /**
     * Strict replay cache shared by all identity providers; its storage lives in the host's cache
     * manager, so every SpConfSpi checks against the same record of seen messages.
     */
    private final SamlReplayCache replayCache;
    /**
     * Shared store of outstanding login requests; getAuthnStateCache may wrap it per request when
     * browser binding is required, but the wrapped store is always this one.
     */
    private final AuthnStateCache authnStateCache;
    private final KerbConfManager kerbConfManager;
    private final AuditLogFacade auditLogFacade;
    /**
     * Generator behind nextSamlRequestId; its IDs become AuthnRequest IDs, which later come back
     * as InResponseTo and key the test records.
     */
    private final IdGenerator idGenerator = new IdGenerator();

    private final TemplateRenderer renderer;
    private final HostApp hostApp;
    /**
     * Resolved once from its factory in the constructor and used by logoutSuccess to show the
     * logout-confirmed page.
     */
    private final SingleLogoutAppHelper logoutAppHelper;
    private final SAMLResponseEvaluator responseEvaluator;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final SafeRedirect safeRedirect;
    private final ErrorPageRenderer errorPageRenderer;
    private final SsoLoginPostProcessor ssoLoginPostProcessor;

    /**
     * Session attribute holding a target URL that calculateRelayState may use instead of the relay
     * state; it is removed once used, so it applies to a single login.
     */
    public static final String INSTANT_LOGIN_TARGET_URL = "samlInstantLoginUrl";

    // Error code of an identity provider refusing the requested authentication context.
    static final String REQUESTED_AUTHN_CONTEXT_REFUSED = "KSSO-X9OZLQM6AM";


    /**
     * The host application and logout helper are taken from their factories once, and both caches
     * are built on the injected CacheManager, so all later calls reuse these instances.
     */
    @Inject
    public ServiceProviderFactory(
                                  @ComponentImport UserManager userManager,
                                  @ComponentImport ApplicationProperties applicationProperties,
                                  @ComponentImport CacheManager cacheManager,
                                  @ComponentImport TemplateRenderer renderer,
                                  IdpConfManager idpConfManager, KerbConfManager kerbConfManager,
                                  AuditLogFacade auditLogFacade,
                                  ConnectorConfManager connectorConfManager,
                                  HostAppFactory hostAppFactory,
                                  SAMLResponseEvaluator responseEvaluator,
                                  SafeRedirect safeRedirect,
                                  SingleLogoutAppHelperFactory singleLogoutAppHelperFactory,
                                  ErrorPageRenderer errorPageRenderer,
                                  SsoLoginPostProcessor ssoLoginPostProcessor) {
        this.connectorConfManager = connectorConfManager;
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.auditLogFacade = auditLogFacade;
        this.renderer = renderer;
        this.hostApp = hostAppFactory.getInstance();
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.responseEvaluator = responseEvaluator;
        this.userManager = userManager;
        this.applicationProperties = applicationProperties;
        this.safeRedirect = safeRedirect;

        // Strict mode and host-cache storage are fixed here; getReplayCache hands out this same
        // object for every identity provider.
        this.replayCache = new SamlReplayCache.Builder().setStrict(true)
                .setStorageService(new AtlassianCacheStorageService(cacheManager))
                .build();

        this.authnStateCache = new AtlassianAuthnStateCache(cacheManager);
        this.errorPageRenderer = errorPageRenderer;
        this.ssoLoginPostProcessor = ssoLoginPostProcessor;
    }

    // Explains a mismatch between the response's issuer and the entity ID expected for the identity provider.
    static String issuerMismatchMessage(SamlResponseValidationResult result, String idpName) {
        // The first issuer result of either kind wins; its model must hold "issuer" and
        // "expectedIssuer", and both values come from the received response, so they pass through
        // printable before they reach a log or page.
        for (ValidationResult r : result.getResults()) {
            if (r.getType() == ResultType.RESPONSE_ISSUER_UNEXPECTED_VALUE
                    || r.getType() == ResultType.ASSERTION_ISSUER_UNEXPECTED_VALUE) {
                Map<String, Object> m = r.getModel();
                return ErrorUtils.createErrorMessage("KSSO-FYVKRCPHG9", String.format(
                        "The SAML response was issued by '%s', but identity provider '%s' expects entity ID '%s'. "
                        + "If the identity provider's entity ID has changed, update its metadata on the identity provider's "
                        + "Metadata page in Obredor SSO (refresh, upload or paste it); that stores the new entity ID. "
                        + "If the identity provider legitimately uses several issuers, turn on allowAnySamlIssuer on "
                        + "Obredor SSO's Dark Features page.",
                        printable(m.get("issuer")), printable(idpName), printable(m.get("expectedIssuer"))));
            }
        }
        // No issuer result: failureMessage passes the null on and responseValidationFailed adds no
        // message for it.
        return null;
    }

    // Shorter texts the error page shows instead of the full messages for these error codes.
    private static final Map<String, String> PAGE_MESSAGES = Collections.singletonMap(
            REQUESTED_AUTHN_CONTEXT_REFUSED,
            "The identity provider refused the login. Contact your administrator and give them this error code.");

    // Explains an assertion that was encrypted with an algorithm that is no longer accepted; null if none of the
    // algorithms found in the encrypted assertions is a weak one.
    static String weakEncryptionMessage(Response response, String idpName) {
        // A LinkedHashSet keeps algorithms in the order they are first met and drops repeats, so
        // each one is named once in the message.
        Set<String> algorithms = new LinkedHashSet<>();
        for (EncryptedAssertion encrypted : response.getEncryptedAssertions()) {
            // An encrypted assertion without EncryptedData has no algorithm to report and is
            // skipped.
            EncryptedData data = encrypted.getEncryptedData();
            if (data == null) {
                continue;
            }
            addAlgorithm(algorithms, data.getEncryptionMethod());
            // Key-transport keys may sit beside the EncryptedData or inside its KeyInfo; both
            // sources are gathered into one fresh list so each key's method is checked.
            List<EncryptedKey> keys = new ArrayList<>(encrypted.getEncryptedKeys());
            if (data.getKeyInfo() != null) {
                keys.addAll(data.getKeyInfo().getEncryptedKeys());
            }
            for (EncryptedKey key : keys) {
                addAlgorithm(algorithms, key.getEncryptionMethod());
            }
        }

        // Only weak identifiers survive. For example, data encrypted with aes256-cbc under a key
        // wrapped with RSA-OAEP leaves just the aes256-cbc identifier, and only that one is named
        // in the message.
        algorithms.retainAll(WEAK_ENCRYPTION_ALGORITHMS);
        if (algorithms.isEmpty()) {
            return null;
        }

        // The algorithm list also goes through printable, because the identifiers are read from
        // the received XML.
        return ErrorUtils.createErrorMessage("KSSO-C8VBOH42GK", String.format(
                "Identity provider '%s' encrypted the assertion with %s, which is no longer accepted. "
                + "Configure it to encrypt with AES-GCM and RSA-OAEP. If it cannot, stop encrypting assertions "
                + "(in Obredor SSO and at the identity provider), or turn on allowWeakSamlEncryptionAlgorithms on "
                + "Obredor SSO's Dark Features page.",
                printable(idpName), printable(String.join(", ", algorithms))));
    }

    /**
     * XML Encryption identifiers for RSA 1.5 key transport and CBC-mode block ciphers; retainAll
     * compares them by exact string equality, so any other spelling counts as not weak.
     */
    private static final List<String> WEAK_ENCRYPTION_ALGORITHMS = Arrays.asList(
            "http://www.w3.org/2001/04/xmlenc#rsa-1_5",
            "http://www.w3.org/2001/04/xmlenc#aes128-cbc",
            "http://www.w3.org/2001/04/xmlenc#aes192-cbc",
            "http://www.w3.org/2001/04/xmlenc#aes256-cbc",
            "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");

    /**
     * A missing EncryptionMethod or Algorithm attribute adds nothing, so such elements never
     * trigger the weak-encryption message.
     */
    private static void addAlgorithm(Set<String> algorithms, EncryptionMethod method) {
        if (method != null && method.getAlgorithm() != null) {
            algorithms.add(method.getAlgorithm());
        }
    }

    // Explains a response that was rejected for holding more than one assertion.
    static String multipleAssertionsMessage(String idpName) {
        // Always returns a message; failureMessage calls it for every MULTIPLE_ASSERTIONS result,
        // and duplicates are dropped by the caller.
        return ErrorUtils.createErrorMessage("KSSO-88PIZI3ECM", String.format(
                "Identity provider '%s' sent more than one assertion in the SAML response, which is no longer accepted. "
                + "Configure it to send a single assertion, or turn on allowMultipleSamlAssertions on Obredor SSO's "
                + "Dark Features page.",
                printable(idpName)));
    }

    // Explains a rejected unsolicited (IdP-initiated) response.
    static String unsolicitedRejectedMessage(String idpName) {
        // Always returns a message; failureMessage asks for it only when the IdP configuration
        // rejects unsolicited responses, which is the same condition under which
        // responseValidationSucceded adds that result.
        return ErrorUtils.createErrorMessage("KSSO-SMJ26YXY4F", String.format(
                "Identity provider '%s' sent an IdP-initiated login, and 'Reject IdP-initiated logins' is on in its "
                + "SAML settings in Obredor SSO. Start the login from this site instead, or turn that setting off.",
                printable(idpName)));
    }

    // Explains a response to an unknown login request: either the browser-binding cookie is missing, or the request
    // expired, was already used or was started elsewhere.
    static String unknownLoginRequestMessage(boolean bindingCookieMissing, String baseUrl) {
        // The flag is true only when browser binding is required and the request lacks the binding
        // token (see failureMessage); baseUrl is the canonical base URL, the address logins should
        // start from.
        if (bindingCookieMissing) {
            return ErrorUtils.createErrorMessage("KSSO-RJKUDRKRBO", String.format(
                    "This SAML login was not started in this browser, so it is refused. Log in again from %s. "
                    + "If logins started from another address than that (such as a short host name) always fail, "
                    + "redirect that address to it. Browsers that block SameSite=None cookies cannot finish logins; "
                    + "the dark feature allowSamlLoginWithoutBrowserBinding turns this check off.",
                    baseUrl));
        }
        // Without a missing binding cookie, the request ID is simply unknown to the state cache,
        // so the generic expired-or-reused text is used.
        return ErrorUtils.createErrorMessage("KSSO-SAGK9CUBWH",
                "This SAML response answers a login request that has expired or was already used: the login took more "
                + "than 30 minutes, the response was sent twice (back button or reload), or it was started in another "
                + "browser. Log in again.");
    }

    // Explains the response/assertion address errors: the IdP addressed the response elsewhere.
    static String addressedElsewhereMessage(SamlResponseValidationResult result, ResultType resultType,
            String receivedKey, String expectedKey, String idpName) {
        // Shared by three result types; the caller passes the model keys to read. For example,
        // RESPONSE_DESTINATION_INVALID reads "destination" and "expectedDestination", and the
        // first matching result is the one explained.
        for (ValidationResult r : result.getResults()) {
            if (r.getType() == resultType) {
                Map<String, Object> m = r.getModel();
                return ErrorUtils.createErrorMessage("KSSO-G9C6H7ZA9Z", String.format(
                        "Identity provider '%s' addressed the SAML response to %s, but %s was expected. "
                        + "Configure the identity provider with this service provider's addresses on the base URL, "
                        + "or, if it must use another host name, add that base URL to additionalSamlBaseUrls on "
                        + "Obredor SSO's Dark Features page.",
                        printable(idpName), printable(m.get(receivedKey)), printable(m.get(expectedKey))));
            }
        }
        // No result of the given type means no message, and the caller skips it.
        return null;
    }

    // Explains a refusal of the custom RequestedAuthnContext that was sent to the identity provider.
    static String requestedAuthnContextRefusedMessage(SamlResponseValidationResult result, SamlIdpConfiguration idp, boolean sendEmpty) {
        // Four cases cannot blame the configured context: empty elements were sent instead of the
        // values, the policy is not CUSTOM, no class reference is configured, or the IdP did not
        // answer with a non-success status.
        if (sendEmpty || idp.getRequestedAuthnContextPolicy() != SamlIdpConfiguration.RequestedAuthnContextPolicy.CUSTOM
                || StringUtils.isBlank(idp.getAuthnContextClassRef())
                || !result.contains(ResultType.STATUS_CODE_NOT_SUCCESS)) {
            return null;
        }

        // The nested status codes are collected top-level first and capped at five entries, which
        // bounds the walk. A Responder status wrapping NoAuthnContext gives two entries, shown as
        // "Responder-URI / NoAuthnContext-URI".
        List<String> codes = new ArrayList<>();
        Status status = refusedStatus(result);
        if (status != null) {
            StatusCode code = status.getStatusCode();
            while (code != null && codes.size() < 5) {
                codes.add(code.getValue());
                code = code.getStatusCode();
            }
        }

        // Only the NoAuthnContext refusal blames the requested context.
        if (!codes.contains("urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext")) {
            return null;
        }

        // Class references are stored one per line; trimming and dropping blank lines mirrors
        // buildAuthnRequest, so the message names exactly what was sent. For example, "a\n\n b "
        // becomes "a, b".
        String classRefs = Arrays.stream(idp.getAuthnContextClassRef().split("\n"))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.joining(", "));
        // This code is the one errorPageLines shortens for the page and the one
        // responseValidationFailed searches for before it logs the IdP's own status message.
        return ErrorUtils.createErrorMessage(REQUESTED_AUTHN_CONTEXT_REFUSED, String.format(
            "Identity provider '%s' refused the login with status %s. The login request asked it for the authentication "
            + "context %s with comparison %s, the custom RequestedAuthnContext in its SAML settings in Obredor SSO. Since "
            + "Obredor SSO 8.17.0 these values are sent to the identity provider; before, they were sent empty. If the "
            + "identity provider cannot authenticate users that way, correct the values or the comparison, or select "
            + "\"Do not send\". To send empty values as before while you correct it, turn on \"Send empty custom "
            + "RequestedAuthnContext values, as before 8.17.0\" under \"Custom RequestedAuthnContext\" on Obredor SSO's "
            + "Dark Features page.",
            printable(idp.getName()), codes.isEmpty() ? "(unknown)" : printable(String.join(" / ", codes)),
            printable(classRefs), printable(idp.getRequestedAuthnContextComparison())));
    }

    // Log line with the status message the identity provider sent along with its refusal, or null if there is none.
    static String refusedStatusMessageLogLine(SamlResponseValidationResult result, String idpName) {
        // Uses the same error code as the refusal message so the two log lines can be matched. No
        // status, or a missing or blank message text, gives null and nothing is logged.
        Status status = refusedStatus(result);
        String text = status == null ? null : statusMessageText(status.getStatusMessage());
        if (StringUtils.isBlank(text)) {
            return null;
        }
        return ErrorUtils.createErrorMessage(REQUESTED_AUTHN_CONTEXT_REFUSED, String.format(
            "Status message from identity provider '%s': \"%s\"", printable(idpName), printable(text)));
    }

    // Reads the text of a status message through whichever getter the SAML library provides; null if it cannot be read.
    static String statusMessageText(StatusMessage statusMessage) {
        if (statusMessage == null) {
            return null;
        }

        // The getters are tried by reflection in this order: a missing method moves on to the next
        // name, while any other reflective or runtime failure is logged at debug and stops the
        // search.
        for (String getter : new String[] {"getValue", "getMessage"}) {
            try {
                Object value = statusMessage.getClass().getMethod(getter).invoke(statusMessage);
                // The first getter that exists decides the result, even when it returns null; the
                // second name is not tried then.
                return value == null ? null : value.toString();
            } catch (NoSuchMethodException e) {
                // try the next getter
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.debug("Could not read the SAML status message", e);
                break;
            }
        }

        // Reached when neither getter exists or reading failed.
        return null;
    }

    /** The status of a STATUS_CODE_NOT_SUCCESS result, or null if there is none. */
    private static Status refusedStatus(SamlResponseValidationResult result) {
        // Returns the first STATUS_CODE_NOT_SUCCESS result whose model "status" entry really is a
        // Status; the type check guards the cast.
        for (ValidationResult r : result.getResults()) {
            Object status = r.getModel().get("status");
            if (r.getType() == ResultType.STATUS_CODE_NOT_SUCCESS && status instanceof Status) {
                return (Status) status;
            }
        }
        return null;
    }

    // The log line listing every result type of a failed validation, followed by the distinct KSSO codes of the messages.
    static String validationFailedLogLine(String errorCodes, List<String> messages) {
        // The code is taken as the text between the first '[' and the next ']'. For example,
        // errorCodes "[STATUS_CODE_NOT_SUCCESS]" with two messages carrying the same KSSO code
        // gives the line followed by that code once, in a bracketed list.
        String line = "SAML response validation failed with the following error codes: " + errorCodes;
        List<String> kssoCodes = messages.stream()
                .map(message -> StringUtils.substringBetween(message, "[", "]"))
                .filter(code -> code != null && code.startsWith("KSSO-")).distinct().collect(Collectors.toList());
        // Messages without a bracketed "KSSO-" code add nothing, and the summary line stands
        // alone.
        return kssoCodes.isEmpty() ? line : line + " " + kssoCodes;
    }

    // The lines of the error page: known codes get their shorter page message, and the result types are only listed
    // when none was shortened.
    static List<String> errorPageLines(String errorCodes, List<String> messages) {
        // Each message is swapped for its PAGE_MESSAGES text when its bracketed code has one, so a
        // refused authn context shows the short text instead of the configuration advice.
        List<String> lines = new ArrayList<>();
        boolean shortened = false;
        for (String message : messages) {
            String code = StringUtils.substringBetween(message, "[", "]");
            String pageMessage = code == null ? null : PAGE_MESSAGES.get(code);
            if (pageMessage != null) {
                shortened = true;
                message = ErrorUtils.createErrorMessage(code, pageMessage);
            }
            // Equal lines appear once; two messages with the same shortened code collapse into a
            // single page line.
            if (!lines.contains(message)) {
                lines.add(message);
            }
        }
        // The raw result-type list is added only when no message was shortened, so a shortened
        // page does not also show it.
        if (!shortened) {
            lines.add("SAML Response validation failed: " + errorCodes);
        }
        return lines;
    }

    /** Neutralises error messages that contain data in them that should not be trusted */
    private static String printable(Object value) {
        // String.valueOf turns null into "null"; every control character becomes '?', and results
        // over 200 characters are cut to 197 plus "...". For example, "a\nb" becomes "a?b".
        return StringUtils.abbreviate(String.valueOf(value).replaceAll("\\p{Cntrl}", "?"), 200);
    }

    /**
     * Builds a new SpConfSpi on each call, so signing certificates and the SP signing credential
     * are read from the managers at that moment.
     */
    public ServiceProviderSpi getInstance(SamlIdpConfiguration config) {
        return new SpConfSpi(config);
    }

    /**
     * Acts only when the user directory carries an "application.name" attribute, no connector
     * directory is registered under that name, and the directory syncs group memberships after
     * every authentication; in all other cases it returns without a remote call.
     */
    private void authenticateUserInCrowdSSO(Principal principal, Directory userDirectory) throws OperationFailedException {
        String appName = userDirectory.getAttributes().get("application.name");
        if (appName != null) {
            Directory dir = connectorConfManager.getDirectory(appName);
            if ( dir == null) {
                try {
                    // The sync-mode lookup and the Crowd classes behind it may be missing from an
                    // older host API; the NoClassDefFoundError that causes is caught below, and
                    // the login continues.
                    SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth groupSyncMode = SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.forDirectory(userDirectory);
                    if (groupSyncMode == SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.ALWAYS) {
                        DbCachingRemoteDirectoryInstanceLoader instanceLoader = ComponentLocator.getComponent(DbCachingRemoteDirectoryInstanceLoader.class);
                        DbCachingRemoteDirectory directory = (DbCachingRemoteDirectory) instanceLoader.getDirectory(userDirectory);
                        RemoteCrowdDirectory crowdDirectory = (RemoteCrowdDirectory) hostApp.getAuthorativeDirectory(directory);
                        // The remote calls run inside a scope that switches the context class
                        // loader, and try-with-resources closes that scope even when a call
                        // throws.
                        try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                            // No password and no validation factors are given; the SSO token is
                            // obtained without password checks.
                            UserAuthenticationContext ctx = new UserAuthenticationContext(principal.getName(), null, new ValidationFactor[0], null);
                            // The token is invalidated right after it is issued; only the remote
                            // authentication itself is wanted, not a lasting remote session.
                            String token = crowdDirectory.getCrowdClient().authenticateSSOUserWithoutValidatingPassword(ctx);
                            crowdDirectory.getCrowdClient().invalidateSSOToken(token);
                        } catch (OperationFailedException e) {
                            // Will typically be the case when we are talking to a remote jira.
                            log.debug("REST-call failed. Likely because of a remote jira");
                        } catch (ApplicationPermissionException | InvalidAuthenticationException e) {
                            // Permission and credential problems are logged, and the local login
                            // still proceeds.
                            log.error("Error authenticating user remotely", e);
                        } catch (ApplicationAccessDeniedException | InactiveAccountException e) {
                            // Access-denied and inactive-account failures are rethrown unchecked,
                            // which aborts finishAtlassianLogin instead of continuing the login.
                            throw new RuntimeException(e);
                        }
                    }
                } catch (NoClassDefFoundError e) {
                    log.debug("Unable to perform user sync on login since Crowd API is too old and not compatible with triggering this. Sync will happen on next scheduled synchronisation");
                }
            }
        }
    }


    /**
     * Responses are marked private and uncacheable so a logout error page is not reused from a
     * cache.
     */
    private void renderLogoutErrors(SamlLogoutValidationResult result, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType( "text/html" );
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");

        Map<String, Object> model = newModel();
        log.warn("SAML Single Logout failed: {}", result.getResults());
        // The page lists result type names only; details stay in the log line above.
        model.put("errors", result.getResults().stream().map(r -> r.getType().name()).collect(Collectors.toList()));
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        model.put("displayName", applicationProperties.getDisplayName());
        
        // The IdP name is resolved through the SPI that handled the logout, by its identity
        // provider ID.
        String id = result.getServiceProviderSpi().getIdentityProviderId();
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        model.put("idp", configuration.getName());

        renderer.render("templates/saml/logout-error.vm", model, resp.getWriter());
    }

    /**
     * Used by recordTest to skip notification emails when a system administrator ran the test.
     */
    private boolean isSystemAdmin(HttpServletRequestFacade request) {
        return HttpUrlUtils.isSystemAdmin(userManager, request);
    }

    private void recordTest(SamlResponseValidationResult result, ResponseEvaluationCode code, SAMLResponseEvaluationResult evaluationResult, IdpConfiguration idpConfiguration) throws IOException {
        // Without a parsed response object there is nothing to record, so the browser gets a 400
        // response.
        if (result.getResponseObject() == null) {
            result.getResponse().sendError(400, "Response did not contain a SAML response object");
            return;
        }

        // Only record results that answer a test that was started.
        if (!idpConfManager.isTestStarted(idpConfiguration.getId(), result.getAuthnRequestID())) {
            log.warn("Ignoring SAML test result for IdP {}: no test was started with this InResponseTo", idpConfiguration.getId());
            result.getResponse().sendError(400, "Unknown or expired SAML test");
            return;
        }

        try {
            // The whole response is marshalled to XML and stored with the evaluation and the
            // client's remote address under the AuthnRequest ID.
            String xml = result.getResponseObject() == null ? null : XmlUtils.serializeXml(XMLObjectSupport.marshall(result.getResponseObject()));
            idpConfManager.recordTestResult(idpConfiguration.getId(), result, evaluationResult, xml, kerbConfManager.getRemoteIpAddress(HttpServletRequestFacade.of(result.getRequest())));
            // Emails go out only when recipients are configured and the tester is not a system
            // administrator; a sending failure is only logged, so the redirect below still
            // happens.
            if (idpConfiguration.getNotificationEmails() != null && !isSystemAdmin(HttpServletRequestFacade.of(result.getRequest()))) {
                try {
                    sendNotificationEmails(result, idpConfiguration);
                } catch (Exception e) {
                    log.error("Could not send notification emails", e);
                }
            }
        } catch (MarshallingException e) {
            // A marshalling failure becomes unchecked and ends the request before any redirect.
            throw new RuntimeException(e);
        }

        // The browser is sent to the result page of this test, identified by its AuthnRequest ID.
        String location = TestUtils.testResultURL(HttpServletRequestFacade.of(result.getRequest()), idpConfiguration, idpConfManager, userManager, result.getAuthnRequestID());
        result.getResponse().sendRedirect(location);
    }

    private void sendNotificationEmails(SamlResponseValidationResult result, IdpConfiguration idpConfiguration) {
        // Both checks must pass; otherwise the method sends nothing and raises no error.
        if (hostApp.isSMTPSupported() && hostApp.isSMTPEnabled()) {
            String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
            String evalPath = idpConfManager.getServiceProviderEvaluateTestUrl(HttpServletRequestFacade.of(result.getRequest()), idpConfiguration.getId());

            // The context path is cut off because the canonical base URL is joined in front. For
            // example, with context "/c" and evaluate path "/c/e", the link is base + "/e/" + ID +
            // "/result".
            evalPath = evalPath.substring(HttpServletRequestFacade.of(result.getRequest()).getContextPath().length());
            String url = baseUrl + evalPath + "/" + result.getAuthnRequestID() + "/result";

            String subject = "New SAML authentication test result";
            String body = "A new SAML authentication test result was received\n\nVisit the following URL to see the result:\n\n" + url;

            // Recipients are comma-separated, trimmed and blank ones skipped; "a, ,b" sends two
            // emails.
            for (String recipient : idpConfiguration.getNotificationEmails().split(",")) {
                recipient = recipient.trim();
                if (!recipient.isEmpty()) {
                    hostApp.sendEmail(recipient, subject, body);
                }
            }
        }
    }

    /**
     * Every error template gets the plugin key and its entrypoint web resource; renderNotFound
     * builds the same two entries itself.
     */
    protected Map<String, Object> newModel() {
        Map<String, Object> model = new HashMap<>();
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        return model;
    }

    /**
     * Per-IdP callback object for the SAML library; it keeps the configuration given at
     * construction, so later configuration changes need a new instance from getInstance.
     */
    private class SpConfSpi implements ServiceProviderSpi {
        private final SamlIdpConfiguration idpConfiguration;
        /**
         * Trusted IdP signing credentials keyed by SHA-1 certificate fingerprint, so a certificate
         * sent in a signature can be matched directly; the same certificate listed twice yields
         * one entry.
         */
        private final Map<String, Credential> idpValidationCredentials = new HashMap<>();
        /**
         * The SP signing credential is fetched once here and returned by getSigningCredential for
         * the lifetime of this instance.
         */
        private final Credential authnSigningCertCredential;

        public SpConfSpi(SamlIdpConfiguration idpConfiguration) {
            this.idpConfiguration = idpConfiguration;
            for (byte[] certBytes : idpConfiguration.getSigningCerts()) {
                idpValidationCredentials.put(Fingerprint.sha1Fingerprint(certBytes), idpConfManager.getIdpSigningCredential(certBytes));
            }

            this.authnSigningCertCredential = idpConfManager.getSpSigningCredential();
        }

        @Override
        public String getIdentityProviderId() {
            return idpConfiguration.getId();
        }

        public ReplayCache getReplayCache() {
            return replayCache;
        }

        /**
         * With browser binding required, the shared cache is wrapped for this request; otherwise
         * the shared cache is used as it is.
         */
        public AuthnStateCache getAuthnStateCache(HttpServletRequestFacade req) {
            if (SamlLoginBrowserBinding.isRequired(kerbConfManager, applicationProperties)) {
                return SamlLoginBrowserBinding.bound(authnStateCache, req);
            }
            return authnStateCache;
        }

        /**
         * The request is not consulted; the destination is always the configured IdP URL.
         */
        public String getIdpDestination(HttpServletRequestFacade req) {
            return idpConfiguration.getIdpURL();
        }

        /**
         * A request arriving on one of the additional SAML base URLs gets that base plus the SP
         * login path; otherwise the default login URL is used, computed lazily only when no base
         * matches.
         */
        public String getACSLocation(HttpServletRequestFacade req) {
            return additionalBaseUrl(req)
                    .map(base -> base + IdpConfManager.getServiceProviderPath(idpConfiguration.getId(), "/login"))
                    .getOrElse(() -> idpConfManager.getServiceProviderLoginUrl(req, idpConfiguration.getId()));
        }

        /**
         * The additional base URLs are parsed from global configuration on every call, so a change
         * takes effect without rebuilding this object.
         */
        private Option<String> additionalBaseUrl(HttpServletRequestFacade req) {
            return SamlBaseUrls.matching(req, SamlBaseUrls.parse(kerbConfManager.getAdditionalSamlBaseUrls()));
        }

        /**
         * Same base-URL choice as getACSLocation, for the logout endpoint.
         */
        public String getLogoutLocation(HttpServletRequestFacade req) {
            return additionalBaseUrl(req)
                    .map(base -> base + IdpConfManager.getServiceProviderPath(idpConfiguration.getId(), "/logout"))
                    .getOrElse(() -> idpConfManager.getServiceProviderLogoutServiceUrl(req, idpConfiguration.getId()));
        }

        /**
         * A custom issuer is used only when the policy is CUSTOM and the value is non-empty;
         * otherwise the issuer equals the ACS location, so it follows whichever base URL the
         * request matched.
         */
        public String getIssuerName(HttpServletRequestFacade req) {
            if (idpConfiguration.getIssuerPolicy() == SamlIdpConfiguration.IssuerPolicy.CUSTOM
                    && idpConfiguration.getIssuer() != null && !idpConfiguration.getIssuer().isEmpty()) {
                return idpConfiguration.getIssuer();
            }

            return getACSLocation(req);
        }

        public String getExpectedIdpIssuer() {
            // With the allow-any-issuer flag on, null is returned instead of the IdP's configured
            // entity ID.
            return kerbConfManager.isAllowAnySamlIssuer() ? null : idpConfiguration.getIdpEntityId();
        }

        public Credential getSigningCredential() {
            return authnSigningCertCredential;
        }

        public String nextSamlRequestId() {
            return idGenerator.next();
        }

        
        /**
         * Only the first certificate of the first X509Data is checked. A known fingerprint yields
         * just that credential, and an unknown one yields an empty list, so no configured key is
         * offered for a signature carrying a foreign certificate.
         */
        public List<Credential> getIdentityProviderCredentials(Signature signature) {
            if (signature.getKeyInfo() != null && signature.getKeyInfo().getX509Datas() != null) {
                for (X509Data x509Data : signature.getKeyInfo().getX509Datas()) {
                    for (X509Certificate certificate : x509Data.getX509Certificates()) {
                        String base64 = certificate.getValue();
                        // The certificate element holds Base64 DER; it is decoded and
                        // fingerprinted the same way as the configured certificates in the
                        // constructor.
                        Credential credential = idpValidationCredentials.get(Fingerprint.sha1Fingerprint(org.apache.commons.codec.binary.Base64.decodeBase64(base64)));

                        if (credential == null) {
                            return Collections.emptyList(); // The certificate sent with the signature matches none of the trusted ones
                        } else {
                            return Collections.singletonList(credential);
                        }
                    }

                }
            }

            // In case of missing explicit credential, return all configured credentials to allow validation with any of these.
            return new ArrayList<>(idpValidationCredentials.values());
        }


        /**
         * Returns a new list, so callers cannot change the credential map.
         */
        public List<Credential> getAllIdentityProviderCredentials() {
            return new ArrayList<>(idpValidationCredentials.values());
        }

        /**
         * Builds the default request; buildAuthnRequest then adjusts the authn context and NameID
         * policy from the IdP configuration.
         */
        private AuthnRequest createAuthnRequest(HttpServletRequestFacade req) {
            AuthnRequest authnRequest = new AuthnRequestBuilder().buildObject();


            // ForceAuthn is set only when needed; otherwise the attribute is left unset.
            if (isForceAuthn(req)) {
                authnRequest.setForceAuthn(true);
            }

            authnRequest.setIsPassive(false);

            // Asks the IdP to answer by HTTP-POST to the ACS location given next.
            authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");

            authnRequest.setAssertionConsumerServiceURL(getACSLocation(req));

            Issuer issuer = new IssuerBuilder().buildObject();
            // Uses the same issuer logic as getIssuerName, so the request's issuer follows the
            // matched base URL unless a custom issuer is set.
            issuer.setValue(getIssuerName(req));
            issuer.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
            authnRequest.setIssuer(issuer);

            authnRequest.setDestination(getIdpDestination(req));
            authnRequest.setIssueInstant(SamlTimeUtils.now());
            // The ID comes from the shared generator; it is the value the response's InResponseTo
            // must match and the key under which test starts are recorded.
            authnRequest.setID(nextSamlRequestId());

            // allowCreate true here is only a default; buildAuthnRequest always overwrites it from
            // the configuration.
            NameIDPolicy nameIDPolicy = new NameIDPolicyBuilder().buildObject();
            nameIDPolicy.setAllowCreate(true);
            nameIDPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");

            authnRequest.setNameIDPolicy(nameIDPolicy);

            // Default context: EXACT comparison with the PasswordProtectedTransport class; it
            // stays for any policy other than DO_NOT_SEND and CUSTOM, because the switch below has
            // no branch for those.
            RequestedAuthnContext requestedAuthnContext = new RequestedAuthnContextBuilder().buildObject();
            requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);

            AuthnContextClassRefFacade authnContextClassRef =  new AuthnContextClassRefFacade();
            authnContextClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");

            requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef.getAuthnContextClassRef());
            authnRequest.setRequestedAuthnContext(requestedAuthnContext);

            return authnRequest;
        }

        public AuthnRequest buildAuthnRequest(HttpServletRequestFacade request) {
            AuthnRequest authnRequest = createAuthnRequest(request);
            // DO_NOT_SEND removes the element; CUSTOM rewrites the default element in place.
            switch (idpConfiguration.getRequestedAuthnContextPolicy()) {
                case DO_NOT_SEND:
                    authnRequest.setRequestedAuthnContext(null);
                    break;
                case CUSTOM:
                    AuthnContextComparisonTypeEnumeration comparison;
                    // MINIMUM, MAXIMUM and BETTER map one to one; EXACT and any other value fall
                    // to EXACT.
                    switch (idpConfiguration.getRequestedAuthnContextComparison()) {
                        case MINIMUM:
                            comparison = AuthnContextComparisonTypeEnumeration.MINIMUM;
                            break;
                        case MAXIMUM:
                            comparison = AuthnContextComparisonTypeEnumeration.MAXIMUM;
                            break;
                        case BETTER:
                            comparison = AuthnContextComparisonTypeEnumeration.BETTER;
                            break;
                        case EXACT:
                        default:
                            comparison = AuthnContextComparisonTypeEnumeration.EXACT;
                    }

                    authnRequest.getRequestedAuthnContext().setComparison(comparison);
                    List<AuthnContextClassRef> refs = authnRequest.getRequestedAuthnContext().getAuthnContextClassRefs();
                    // Clearing drops the default PasswordProtectedTransport class, so only
                    // configured lines are sent.
                    refs.clear();
                    boolean sendEmpty = kerbConfManager.isSendEmptyCustomAuthnContextClassRefs();
                    // One reference per non-blank line. For "A\nB": without sendEmpty two
                    // references A and B are sent; with sendEmpty two empty elements are sent.
                    // Blank lines add nothing in either case, so an all-blank value leaves an
                    // element with only the comparison.
                    for (String ref : idpConfiguration.getAuthnContextClassRef().split("\n")) {
                        ref = ref.trim();
                        if (!ref.isEmpty() && sendEmpty) {
                            // As before 8.17.0: an empty element instead of the configured value
                            refs.add(new AuthnContextClassRefBuilder().buildObject());
                        } else if (!ref.isEmpty()) {
                            AuthnContextClassRefFacade accr = new AuthnContextClassRefFacade();
                            accr.setAuthnContextClassRef(ref);
                            refs.add(accr.getAuthnContextClassRef());
                        }
                    }
                    break;

            }

            // allowCreate is true only for the TRUE setting; every other setting sends false.
            authnRequest.getNameIDPolicy().setAllowCreate(idpConfiguration.getAllowCreate() == IdpConfiguration.AllowCreate.TRUE);
            // A custom format is trimmed before use; a null or blank one keeps the unspecified
            // format set in createAuthnRequest.
            if(idpConfiguration.getNameIdFormat() == IdpConfiguration.NameIdFormat.CUSTOM) {
                String customNameIdFormat = idpConfiguration.getCustomNameIdFormat();
                if(customNameIdFormat != null && !customNameIdFormat.trim().isEmpty()) {
                    authnRequest.getNameIDPolicy().setFormat(customNameIdFormat.trim());
                }
            }

            return authnRequest;
        }
        /**
         * getSession(false) creates no session; the JSON read here is the one finishAtlassianLogin
         * stores after a successful login.
         */
        public Optional<SAMLSessionIdentification> getSessionIdentification(HttpServletRequestFacade req) {
            return Optional.ofNullable(req.getSession(false))
                           .flatMap(session -> Optional.ofNullable((String)session.getAttribute("ksso.saml.session.identification")))
                           .map(SessionIdentificationHelper::fromJson);

        }

        public SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy() {
            // Falls back to the library default when the IdP configuration has no policy set.
            return Option.of(idpConfiguration.getSessionIdentificationValidationPolicy())
                  .getOrElse(SAMLSessionIdentification.ValidationPolicy::getDefault);
        }

        public void responseValidationFailed(SamlResponseValidationResult result) throws IOException {

            // A response to a started test is recorded as a failed validation instead of producing
            // an error page.
            if (isTest(result) && idpConfManager.isTestStarted(idpConfiguration.getId(), result.getAuthnRequestID())) {
                recordTest(result, ResponseEvaluationCode.FAILED_SAML_VALIDATION, null, idpConfiguration);
            } else {
                List<ResultType> resultTypes = new ArrayList<>();
                for (ValidationResult r : result.getResults()) {
                    resultTypes.add(r.getType());
                }
                // List form of the result types, for example "[STATUS_CODE_NOT_SUCCESS,
                // MULTIPLE_ASSERTIONS]", used in the log summary and possibly on the page.
                String errorCodes = resultTypes.toString();

                // Each distinct message is recorded once.
                List<String> errors = new ArrayList<>();
                // A type that occurs twice yields the same text, and the contains check keeps only
                // one copy; types with no explanation give null and are skipped.
                for (ResultType resultType : resultTypes) {
                    String message = failureMessage(resultType, result);
                    if (message != null && !errors.contains(message)) {
                        errors.add(message);
                    }
                }

                // The summary line comes first, then one log line per explanation, in the order of
                // the result types.
                log.error(validationFailedLogLine(errorCodes, errors));
                for (String message : errors) {
                    log.error(message);
                }

                // The identity provider's own status message is logged when it refused the requested authn context.
                boolean authnContextRefused = errors.stream()
                        .map(errorMessage -> StringUtils.substringBetween(errorMessage, "[", "]"))
                        .anyMatch(errorCode -> REQUESTED_AUTHN_CONTEXT_REFUSED.equals(errorCode));
                String statusMessage = refusedStatusMessageLogLine(result, idpConfiguration.getName());
                if (authnContextRefused && statusMessage != null) {
                    log.error(statusMessage);
                }

                // The page gets 401 and lines from errorPageLines, which may shorten known codes
                // and hide the result-type list.
                errorPageRenderer.renderErrors(javax.ws.rs.core.Response.Status.UNAUTHORIZED, errorPageLines(errorCodes, errors), result);
            }
        }

        // The user-facing (and logged) error message for a single validation result, or null if there is none.
        private String failureMessage(ResultType resultType, SamlResponseValidationResult result) {
            String idpName = idpConfiguration.getName();
            // Maps each result type to one static message builder; types without a case give null
            // and appear only in the result-type list.
            switch (resultType) {
                case RESPONSE_ISSUER_UNEXPECTED_VALUE:
                case ASSERTION_ISSUER_UNEXPECTED_VALUE:
                    return issuerMismatchMessage(result, idpName);

                case ASSERTION_DECRYPT_FAILED:
                    // Weak algorithms are named only when they are not allowed;
                    // weakEncryptionMessage then still returns null if none of the found
                    // algorithms is weak.
                    return kerbConfManager.isAllowWeakSamlEncryptionAlgorithms() ? null
                            : weakEncryptionMessage(result.getResponseObject(), idpName);

                case MULTIPLE_ASSERTIONS:
                    return multipleAssertionsMessage(idpName);

                case SUBJECT_CONFIRMATION_DATA_MISSING_IN_RESPONSE_TO:
                    // This type is also added by responseValidationSucceded for unsolicited
                    // responses, so the explanation appears only when that rejection setting is
                    // on.
                    return idpConfiguration.isRejectUnsolicitedResponses() ? unsolicitedRejectedMessage(idpName) : null;

                case SUBJECT_CONFIRMATION_DATA_UNEXPECTED_RECIPIENT:
                    // The three address errors differ only in the model keys that hold the
                    // received and expected values.
                    return addressedElsewhereMessage(result, resultType, "recipient", "expectedRecipient", idpName);

                case RESPONSE_DESTINATION_INVALID:
                    return addressedElsewhereMessage(result, resultType, "destination", "expectedDestination", idpName);

                case SUBJECT_CONFIRMATION_DATA__ASSERTION_MISSING_AUDIENCE_RESTRICTION:
                    return addressedElsewhereMessage(result, resultType, "audiences", "expectedAudience", idpName);

                case SUBJECT_CONFIRMATION_DATA_UNEXPECTED_IN_RESPONSE_TO:
                    // The binding cookie counts as missing only when binding is required and the
                    // request carries no token; otherwise the expired-or-reused explanation is
                    // chosen.
                    return unknownLoginRequestMessage(
                            SamlLoginBrowserBinding.isRequired(kerbConfManager, applicationProperties)
                                    && !SamlLoginBrowserBinding.hasToken(result.getRequest()),
                            applicationProperties.getBaseUrl(UrlMode.CANONICAL));

                case STATUS_CODE_NOT_SUCCESS:
                    // The send-empty flag is passed so the refusal is not blamed on configured
                    // values that were never sent.
                    return requestedAuthnContextRefusedMessage(result, idpConfiguration,
                            kerbConfManager.isSendEmptyCustomAuthnContextClassRefs());

                default:
                    return null;
            }
        }

        /**
         * Used when a response reaches a disabled IdP outside a test; the page shows the requested
         * URI and is marked uncacheable.
         */
        public void renderNotFound(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
            resp.setStatus( 404 );
            resp.setContentType( "text/html" );
            resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
            
            Map<String, Object> model = new HashMap<>();
            model.put("providerURL", req.getRequestURI());
            String pluginKey = PluginKey.getPluginKey(); 
            model.put("pluginKey", pluginKey);
            model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
            renderer.render("templates/saml/login-error-not-found.vm", model, resp.getWriter());
        }

        public void responseValidationSucceded(SamlResponseValidationResult result, HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException {
            // An unsolicited response (IdP-initiated login) carries no InResponseTo; refuse it if the IdP configuration
            // rejects those.
            if (idpConfiguration.isRejectUnsolicitedResponses() && StringUtils.isBlank(result.getAuthnRequestID())) {
                // Adding the result and reusing the failure path gives the unsolicited rejection
                // the same logging, message and page as any other validation failure.
                result.addResult(ResultType.SUBJECT_CONFIRMATION_DATA_MISSING_IN_RESPONSE_TO);
                responseValidationFailed(result);
                return;
            }

            // Evaluation runs before the enablement check, so a test against a disabled IdP still
            // records its evaluation.
            SAMLResponseEvaluationResult evaluationResult = responseEvaluator.evaluate(idpConfiguration, result, true);
            // A disabled IdP answers a real login with the not-found page, but a test continues.
            if (!idpConfiguration.isEnabled() && !isTest(result)) {
                renderNotFound(req, res);
                return;
            }

            // Test results are recorded and the flow stops before the license check, so tests work
            // without a valid license.
            if (isTest(result)) {
                recordTest(result, evaluationResult.getCode(), evaluationResult, idpConfiguration);
                return;
            }
            if (!idpConfManager.isLicenseValid()) {
                // No logins without a valid license
                List<String> errors = new ArrayList<>();
                errors.add("Obredor SSO Plugin license is not valid. Please contact your administrator.");
                errorPageRenderer.renderErrors(javax.ws.rs.core.Response.Status.UNAUTHORIZED, errors, result);
                return;
            }

            // The request facade is taken from the validation result and only used for the relay
            // state; the req parameter serves the later steps.
            HttpServletRequestFacade request = HttpServletRequestFacade.of(result.getRequest());
            SsoPostProcessingResult ssoPostProcessingResult = ssoLoginPostProcessor
                .processSsoLoginAttempt(idpConfiguration, evaluationResult, calculateRelayState(result, request));

            // Anonymous browsing and SSO login are the two outcomes that finish normally; every
            // other exit condition shows the post-processor's message with status 400.
            switch (ssoPostProcessingResult.getExitCondition()) {
                case ANONYMOUS_BROWSING:
                    addSsoProtectedAnonymousBrowsingSession(ssoPostProcessingResult, result);
                    break;
                case SSO_LOGIN:
                    finishAtlassianLogin(ssoPostProcessingResult, result, req, res);
                    break;
                default:
                    List<String> errors = Arrays.asList(ssoPostProcessingResult.getMessage());
                    errorPageRenderer.renderErrors(javax.ws.rs.core.Response.Status.BAD_REQUEST, errors, result);
                    break;

            }
        }

        /**
         * A target URL stored in the session replaces the relay state only when the IdP enables
         * that and the value is not blank; it is removed at once, so a second response cannot
         * reuse it.
         */
        private String calculateRelayState(final SamlResponseValidationResult result, final HttpServletRequestFacade request) {
            String relayState= result.getRelayState();
            String targetUrlInSession = (String) request.getSessionKsso().getAttribute(INSTANT_LOGIN_TARGET_URL);
            if (idpConfManager.isInstantLoginUrlInSession(idpConfiguration.getId()) && StringUtils.isNotBlank(targetUrlInSession) ) {
                relayState = targetUrlInSession;
                request.getSessionKsso().removeAttribute(INSTANT_LOGIN_TARGET_URL);
                log.debug("Using redirect URL from web session since this is enabled in Advanced SAML settings");
            }
            return relayState;
        }


        private void finishAtlassianLogin(SsoPostProcessingResult ssoPostProcessingResult, SamlResponseValidationResult result, HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException {
            List<String> errors = new ArrayList<>();

            PrincipalEntry principalEntry = ssoPostProcessingResult.getEvaluationResult().getResolvedPrincipalEntry();
            FederatedIdentityResponseEvaluationResult evaluationResult = ssoPostProcessingResult.getEvaluationResult();
            String username = evaluationResult.getSearchedUsername();
            String targetUrl = ssoPostProcessingResult.getTargetUrl();

            // Without a resolved principal the only outcome is the account-not-found error at the
            // end.
            if (principalEntry != null && principalEntry.getPrincipal().isPresent()) {
                Principal principal = principalEntry.getPrincipal().get();

                // Trigger authentication / session creation in remote directory
                Directory userDirectory = evaluationResult.getResolvedUserDirectory();
                // For Crowd directories the remote authentication runs first; an
                // OperationFailedException shows a 401 page, writes an audit failure and stops the
                // login.
                if (userDirectory != null && userDirectory.getType() == DirectoryType.CROWD ) {
                    try {
                        authenticateUserInCrowdSSO(principal, userDirectory);
                    } catch (OperationFailedException e) {
                        errorPageRenderer
                            .renderErrors(javax.ws.rs.core.Response.Status.UNAUTHORIZED,
                                          Collections.singletonList(String.format("Failed to authenticate user %s in remote Crowd directory", username)), result);
                        auditLogFacade.loginFailed(principal.getName(), "SAML", "Failed to authenticate user in remote Crowd directory.");
                        return;
                    }
                }

                // The authenticated event is published only for users in the FOUND state, before
                // the permission check.
                if (principalEntry.getUserState() == PrincipalEntry.UserState.FOUND) {
                    hostApp.publishUserAuthenticatedEvent(principalEntry.getPrincipal().get(), req, res);
                }

                boolean canLogin = hostApp.canLogin(principal, req);

                // The product login needs both permission and the FOUND state; this branch always
                // ends with a redirect and returns.
                if (canLogin && principalEntry.getUserState() == PrincipalEntry.UserState.FOUND) {
                    // Records which IdP and username were used; the username is taken out of the
                    // session by the same call.
                    CookieUtil.setPreviouslyUsedIdpAndUsernameCookie(idpConfiguration.getId(), SessionUtil.getAndRemoveUsernameFromSession(req), HttpServletRequestFacade.of(result.getRequest()), HttpServletResponseFacade.of(result.getResponse()));

                    // The forced-authentication flag is read before the product login and handed
                    // to setForcedAuthSessionId after it.
                    boolean isForceAuthInitiated = WebSudoServlet.isForceAuthInitiated(req);
                    
                    hostApp.authenticateWithProduct(req, HttpServletResponseFacade.of(result.getResponse()), principal);

                    WebSudoServlet.setForcedAuthSessionId(req, idpConfiguration.getId(), isForceAuthInitiated);
                    // These session attributes tie the session to this IdP and user; the session
                    // identification stored below is what getSessionIdentification reads later.
                    req.getSession(true).setAttribute("ksso.idp.id.session.key", idpConfiguration.getId());
                    log.debug("Setting SAML IdP Configuration ID in session after successful login: {}", idpConfiguration.getId());

                    req.getSession(true).setAttribute("ksso.idp.session.user", username);
                    // Runs only when the response carried a session identification; the single
                    // logout cookie is written only if single logout is enabled for this IdP.
                    result.getSessionIdentification().ifPresent(sessionIdentification -> {
                        log.debug("Session identification: {}", sessionIdentification);
                        String sessionIdJson = SessionIdentificationHelper.toJson(sessionIdentification);
                        log.debug("Setting session identification object: {}", sessionIdJson);
                        req.getSession(true).setAttribute("ksso.saml.session.identification", sessionIdJson);

                        if (idpConfiguration.isSingleLogoutEnabled()) {
                            saveSingleLogoutCookie(req, res, idpConfManager, applicationProperties, idpConfiguration.getId(), sessionIdJson);
                        }
                    });

                    
                    if (kerbConfManager.isRemembermeCookieEnabled()) {
                        hostApp.setRememberMeCookie(req, result.getResponse(), principal.getName());
                    }
    
                    // The target passes through prepareTargetUrl, so a blank target, "None" or an
                    // SP endpoint URL lands on the context root.
                    safeRedirect.sendRedirect(prepareTargetUrl(targetUrl, req.getContextPath()), req, result.getResponse(), hostApp);

                    auditLogFacade.loginSuccess(principal.getName(), "SAML with IdP: " + idpConfiguration.getName() + ", id: " + idpConfiguration.getId());

                    return;
                } else if (!canLogin) {
                    // Try to resume the login through a further redirect before reporting the missing permission.
                    if (ResumeOidcLoginServlet.tryDoubleRedirect(prepareTargetUrl(targetUrl, req.getContextPath()), idpConfiguration,
                            req, res, principalEntry, principal, hostApp, idpConfManager, safeRedirect)) {
                        return;
                    }
                    errors.add(String.format("Account %s does not have permission to use %s", username, applicationProperties.getDisplayName()));
                    auditLogFacade.loginFailed(principal.getName(), "SAML", String.format("Account does not have permission to use %s", applicationProperties.getDisplayName()));
                }

                // Checked after the permission branch, so a user who lacks permission and is
                // inactive gets both errors on one page.
                if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                    errors.add(String.format("User %s is not active", principal.getName()));
                    auditLogFacade.loginFailed(principal.getName(), "SAML","User is not active.");
                }
            } else {
                errors.add(String.format("Principal (account) for %s not found. Unable to authenticate user", username));
            }

            // An error page is rendered only when at least one error was collected.
            if (!errors.isEmpty()) {
                errorPageRenderer.renderErrors(javax.ws.rs.core.Response.Status.UNAUTHORIZED, errors, result);
            }
        }

        /**
         * The configuration is looked up again by this SPI's identity provider ID; a non-blank
         * return URL wins, otherwise the logout-confirmed page is shown.
         */
        public void logoutSuccess(SamlLogoutValidationResult result) throws IOException {
            HttpServletResponseFacade res = result.getResponse();
            HttpServletRequestFacade req = result.getRequest();
            String id = getIdentityProviderId();
            SamlIdpConfiguration cfg = idpConfManager.getSamlIdpById(id);
            String returnUrl = cfg.getSingleLogoutReturnURL();
            if (StringUtils.isNotBlank(returnUrl)) {
                log.debug("Redirecting to return URL: {} for IdP id {}", returnUrl, id);
                res.sendRedirect(returnUrl);
            } else {
                log.debug("Redirecting to logout success page for IdP id {}", id);
                logoutAppHelper.dispatchToLogoutConfirmed(req, res, id);
            }
        }

        public void invalidateSession(HttpServletRequestFacade req, HttpServletResponseFacade res) {
            // The whole session teardown is left to the host application.
            hostApp.invalidateSession(res, req);
        }

        public void logoutFailed(SamlLogoutValidationResult result) throws IOException {
            HttpServletResponseFacade resp = result.getResponse();
            // Each result's type and model keys are logged at debug; the page itself is rendered
            // by renderLogoutErrors from the same results.
            result.getResults().forEach(r -> {
                String typeName = r.getType().name();
                log.debug("logoutFailed: {} => {}", typeName, String.join(",", r.getModel().keySet()));
            });
            renderLogoutErrors(result, resp);

        }


        private void addSsoProtectedAnonymousBrowsingSession(SsoPostProcessingResult ssoPostProcessingResult,
            SamlResponseValidationResult result) throws IOException {
            // A null username is written as "[anonymous]" in both the debug log and the audit
            // entry.
            final String username = ssoPostProcessingResult.getEvaluationResult().getSearchedUsername();
            final String targetUrl = ssoPostProcessingResult.getTargetUrl();
            hostApp.addSsoProtectedAnonymousBrowsingSession(username, idpConfiguration, result.getRequest(),
                result.getResponse(), targetUrl);

            log.debug("Added SSO-Verified Anonymous Access session after verified SAML login for: " + Option.of(username)
                                                                                                            .getOrElse
                                                                                                                ("[anonymous]"));
            auditLogFacade.loginSuccess(Option.of(username).getOrElse("[anonymous]"),
                "SSO-Verified Anonymous Access SAML with IdP: " + idpConfiguration.getName() + ", id: "
                + idpConfiguration.getId());
        }


        private void addUser(UserRecipe userRecipe, Directory dir, IdpConfiguration idpConfiguration, String usernameFromIdp, GroupEvaluation groupEvaluation) {
            try {
                hostApp.addUser(dir,
                                hostApp.normalizeUsername(userRecipe.getUsername().getValue()),
                                userRecipe.getName().getValue(),
                                userRecipe.getEmail().getValue(),
                                idpConfiguration.getFilteredGroupsForUser(usernameFromIdp, groupEvaluation.getAllIdpGroupNames(), hostApp)
                                ,true
                );
            } catch (UserAlreadyExistsException e) {
                log.warn("Was unable to create user {} with just-in-time provisioning because the user already exist locally. Make sure your user directores are synchronized. ", hostApp.normalizeUsername(userRecipe.getUsername().getValue()));
            }

        }

        public int getIssueInstantLifeTimeMs() {
            // Issue instants may be 30000 ms, that is 30 seconds, old.
            return 30000;
        }

        public boolean isForceAuthn(HttpServletRequestFacade request) {
            log.debug("WebSudo isForceAuthn queryString: {}", request.getQueryString());

            // Forced authentication is asked for by a test request with a "force" parameter, or by
            // a session that has "ForceAuthInitiated" set.
            return (isTest(request) && request.getParameter("force") != null) || (request.getSessionKsso().getAttribute("ForceAuthInitiated") != null);
        }

        public String getRelayState(HttpServletRequestFacade request, LogoutRequest logoutRequest) {
            // Logout requests never carry a relay state.
            return null;
        }

        public String getRelayState(HttpServletRequestFacade request, AuthnRequest authnRequest) {
            // A target parameter takes precedence, and the test branch is then not reached. Spaces
            // and tildes are percent-encoded, so "/a b~c" becomes "/a%20b%7Ec".
            String target = request.getParameter("target");
            if (target != null) {
                return target.replaceAll(" ", "%20").replaceAll("~", "%7E");
            }

            // A test records the formatted AuthnRequest under its ID, which recordTest's
            // isTestStarted check needs, and returns the relay state "test" that isTest(result)
            // recognises on return.
            if (isTest(request)) {
                try {
                    String authnRequestFormatted = XmlUtils.formatXml(XMLObjectSupport.marshall(authnRequest));
                    idpConfManager.recordTestStarted(idpConfiguration.getId(), authnRequest.getID(), authnRequestFormatted, kerbConfManager.getRemoteIpAddress(request));
                    return "test"; 
                } catch (MarshallingException e) {
                    // A marshalling failure becomes unchecked, and no test start is recorded.
                    throw new RuntimeException(e);
                }
            } else {
                return null;
            }
        }

        public boolean isEncryptedAssertionsRequired(){ return idpConfiguration.isEncryptedAssertionsRequired(); }

        /**
         * These global flags are read on each call, so changing them affects the next validation
         * without a new SpConfSpi.
         */
        public boolean isMultipleAssertionsAllowed() {
            return kerbConfManager.isAllowMultipleSamlAssertions();
        }

        public boolean isWeakEncryptionAlgorithmsAllowed() {
            return kerbConfManager.isAllowWeakSamlEncryptionAlgorithms();
        }

        public boolean isSingleLogoutEnabled() {
            return idpConfiguration.isSingleLogoutEnabled();
        }

        public String getIdpSingleLogoutServiceURL() {
            return idpConfiguration.getSingleLogoutServiceURL();
        }


        private boolean isTest(SamlResponseValidationResult result) {
            // Matches the relay state "test" that getRelayState returns when a test login starts.
            return "test".equals(result.getRelayState());
        }

        private boolean isTest(HttpServletRequestFacade request) {
            return TestUtils.isTest(request);
        }
    }

    /**
     * A blank target, "None" or a target under the SP servlet path becomes the context root, so a
     * login never lands on an SP endpoint. For example, with context "/c",
     * "/c/plugins/servlet/no.obredor.saml/sp/x" gives "/c/". Any other target has its spaces
     * turned into '+'.
     */
    private static String prepareTargetUrl(String targetUrl, String contextPath) {
        if (StringUtils.isBlank(targetUrl) ||
                "None".equals(targetUrl) ||
                StringUtils.startsWith(targetUrl, contextPath + "/plugins/servlet/no.obredor.saml/sp/")) {
            targetUrl = contextPath + "/";
        } else {
            targetUrl = targetUrl.replaceAll(" ", "+");
        }
        return targetUrl;
    }


    /** A cookie will be set on the host of the application so that it can retrieve the session identification information upon logout */
    public static void saveSingleLogoutCookie(HttpServletRequestFacade request, HttpServletResponseFacade response, IdpConfManager idpConfManager, ApplicationProperties applicationProperties, String idpIdSessionKey, String sessionKey) {
        // The value is the configuration's ID, "#", the given IdP ID, and when present "#" and the
        // session JSON; for ID "i1" and JSON "J" that is "i1#i1#J". It is Base64-encoded as UTF-8
        // and then signed with the session-data cookie key.
        String sessionCookieValue = null;
        IdpConfiguration idpConf = null;
        if (idpIdSessionKey != null) {
            idpConf = idpConfManager.getIdentityProviderById(idpIdSessionKey);
            sessionCookieValue = idpConf.getId() + "#" + idpIdSessionKey;
            if (sessionKey != null) {
                sessionCookieValue += "#" + sessionKey;
            }
            sessionCookieValue = Base64.getEncoder().encodeToString(sessionCookieValue.getBytes(StandardCharsets.UTF_8));
            sessionCookieValue = IdpSessionDataCookie.sign(sessionCookieValue, idpConfManager.getIdpSessionDataCookieKey());
        }
        // A null IdP ID leaves the value null and no cookie is written.
        if (sessionCookieValue != null) {
            // The cookie's security attributes are derived from the application properties, and
            // its path covers the whole context.
            CookieFacade cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, "ksso_idp_session_data", sessionCookieValue);
            cookie.setPath(request.getContextPath() + "/");
            response.addCookie(cookie);
        }
    }
}
