/*
 * Keeps the identity provider configurations, one JSON file per provider under the host's home
 * directory (identity_providers/<id>/idp_configuration.json), with a state id in the plugin
 * settings that every write renews, as ResourceServerConfManager does for resource servers. The
 * files are read at start and again whenever the stored state id differs from the one they were
 * read under, so a file an administrator adds is picked up at the next start. It also keeps what
 * the SAML service provider needs across requests and restarts: the SP signing key and the secret
 * of the IdP session cookie (each made once), the records of SAML test logins, and the SP's
 * addresses; and it asks the licence server whether logins may go ahead.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;

import obredor.shaded.org.opensaml.security.credential.BasicCredential;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.security.x509.BasicX509Credential;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IdpConfManager {

    private static final Logger log = LoggerFactory.getLogger(IdpConfManager.class);
    private static final String STATE_ID_KEY = PluginKey.wrapKeyWithPrefixForPluginSettings("idpConfigurationStateId");
    private static final String CONFIG_FILE = "idp_configuration.json";
    /** The session attribute a login through an identity provider leaves its id in. */
    public static final String IDP_ID_SESSION_KEY = "ksso.idp.id.session.key";
    private static final String SP_SIGNING_KEY = PluginKey.wrapKeyWithPrefixForPluginSettings("samlSpSigningKey");
    private static final String SP_SIGNING_PUBLIC_KEY = PluginKey.wrapKeyWithPrefixForPluginSettings("samlSpSigningPublicKey");
    private static final String IDP_SESSION_DATA_COOKIE_KEY = PluginKey.wrapKeyWithPrefixForPluginSettings("idpSessionDataCookieKey");
    /** Prefix of the key under which one IdP's SAML test records are kept, as a JSON object by AuthnRequest ID. */
    static final String TEST_RECORDS = "samlTestRecords.";
    /** A test must be answered within this time, as the login request it started must. */
    private static final long TEST_LIFETIME_MS = TimeUnit.MINUTES.toMillis(30);
    /** The most test records kept per IdP; the oldest go first. */
    private static final int MAX_TEST_RECORDS = 20;
    static final String SERVICE_PROVIDER_PATH = "/plugins/servlet/no.obredor.saml/sp/";
    static final String EVALUATE_TEST_PATH = "/plugins/servlet/no.obredor.saml/evaluate/";

    private final PluginSettings settings;
    private final JsonWrapper jsonWrapper;
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;
    private final PluginLicenseManager pluginLicenseManager;
    private Credential spSigningCredential;

    /** The state id the cached configurations were read under, and the configurations. */
    private String stateId;
    private List<IdpConfiguration> identityProviders = Collections.emptyList();

    @Inject
    public IdpConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                          JsonWrapper jsonWrapper,
                          HostAppFactory hostAppFactory,
                          @ComponentImport PluginLicenseManager pluginLicenseManager,
                          @ComponentImport ApplicationProperties applicationProperties) {
        this.settings = pluginSettingsFactory.createGlobalSettings();
        this.applicationProperties = applicationProperties;
        this.jsonWrapper = jsonWrapper;
        this.hostApp = hostAppFactory.getInstance();
        this.pluginLicenseManager = pluginLicenseManager;
        readState();
        hostApp.setIdpConfManager(this);
    }

    public synchronized Collection<IdpConfiguration> getIdentityProviders() {
        if (!Objects.equals(stateId, currentStateId())) {
            readState();
        }
        return identityProviders;
    }

    /** The host's licence manager holds a valid licence for the plug-in. */
    public boolean isLicenseValid() {
        return pluginLicenseManager.getLicense().map(PluginLicense::isValid).orElse(false);
    }

    /** Some identity provider is enabled. */
    public boolean isFederatedSsoEnabled() {
        return countActiveProviders() > 0;
    }

    public int countActiveProviders() {
        return (int) getIdentityProviders().stream().filter(IdpConfiguration::isEnabled).count();
    }

    public boolean isAnyProviderForcingReLoginAfterLogout() {
        return getIdentityProviders().stream().anyMatch(idp -> idp.isEnabled() && idp.isForcingReLoginAfterLogout());
    }

    public boolean isAnyProviderForcingReLoginAfterLogoutForJsm() {
        return getIdentityProviders().stream().anyMatch(idp -> idp.isEnabled() && idp.isForcingReLoginAfterLogoutForJsm());
    }

    /** The session holds a login made through an identity provider. */
    public boolean isIdpSessionActive(HttpServletRequestFacade req) {
        HttpSession session = req.getSession(false);
        return session != null && session.getAttribute(IDP_ID_SESSION_KEY) != null;
    }

    /** Null for an unknown id. */
    public IdpConfiguration getIdentityProviderById(String id) {
        return getIdentityProviders().stream()
                .filter(idp -> idp.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    /** The SAML IdP of this id; null when there is none. */
    public SamlIdpConfiguration getSamlIdpById(String id) {
        IdpConfiguration idp = getIdentityProviderById(id);
        return idp instanceof SamlIdpConfiguration ? (SamlIdpConfiguration) idp : null;
    }

    /** Whether the IdP keeps a target address in the session that wins over the relay state. */
    public boolean isInstantLoginUrlInSession(String idpId) {
        SamlIdpConfiguration idp = getSamlIdpById(idpId);
        return idp != null && idp.isInstantLoginUrlInSession();
    }

    /** For example /plugins/servlet/no.obredor.saml/sp/myidp/login. */
    public static String getServiceProviderPath(String idpId, String suffix) {
        return SERVICE_PROVIDER_PATH + idpId + suffix;
    }

    /** The SP's login address and assertion consumer service on the canonical base URL, without a query. */
    public String getServiceProviderLoginUrl(HttpServletRequestFacade req, String idpId) {
        return applicationProperties.getBaseUrl(UrlMode.CANONICAL) + getServiceProviderPath(idpId, "/login");
    }

    /** The SP's single logout address on the canonical base URL. */
    public String getServiceProviderLogoutServiceUrl(HttpServletRequestFacade req, String idpId) {
        return applicationProperties.getBaseUrl(UrlMode.CANONICAL) + getServiceProviderPath(idpId, "/logout");
    }

    /** Where the IdP's test results are shown, from the context path; a result's page is this plus /ID/result. */
    public String getServiceProviderEvaluateTestUrl(HttpServletRequestFacade req, String idpId) {
        return req.getContextPath() + EVALUATE_TEST_PATH + idpId;
    }

    /** A credential over the IdP's certificate (DER), for checking its signatures. */
    public Credential getIdpSigningCredential(byte[] derCert) {
        try {
            return new BasicX509Credential((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(derCert)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not an X.509 certificate", e);
        }
    }

    /**
     * The key pair this SP signs its SAML messages and decrypts assertions with: an RSA key made
     * the first time it is needed and kept in the plugin settings.
     */
    public synchronized Credential getSpSigningCredential() {
        if (spSigningCredential == null) {
            try {
                KeyFactory rsa = KeyFactory.getInstance("RSA");
                String privateKey = (String) settings.get(SP_SIGNING_KEY);
                String publicKey = (String) settings.get(SP_SIGNING_PUBLIC_KEY);
                KeyPair keyPair;
                if (privateKey == null || publicKey == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    keyPair = generator.generateKeyPair();
                    settings.put(SP_SIGNING_KEY, Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
                    settings.put(SP_SIGNING_PUBLIC_KEY, Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
                } else {
                    keyPair = new KeyPair(rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))),
                            rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
                }
                spSigningCredential = new BasicCredential(keyPair.getPublic(), keyPair.getPrivate());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Could not make or read the SAML SP signing key", e);
            }
        }
        return spSigningCredential;
    }

    /** The secret the IdP session cookie is signed with: made at random the first time and kept. */
    public synchronized String getIdpSessionDataCookieKey() {
        String key = (String) settings.get(IDP_SESSION_DATA_COOKIE_KEY);
        if (key == null) {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            key = Base64.getEncoder().encodeToString(secret);
            settings.put(IDP_SESSION_DATA_COOKIE_KEY, key);
        }
        return key;
    }

    /** Records that a test login was started with this AuthnRequest, from this address. */
    public synchronized void recordTestStarted(String idpId, String authnRequestId, String formattedXml, String remoteIp) {
        JSONObject records = testRecords(idpId);
        while (records.length() >= MAX_TEST_RECORDS) {
            String oldest = null;
            for (String id : records.keySet()) {
                if (oldest == null || records.getJSONObject(id).getLong("started") < records.getJSONObject(oldest).getLong("started")) {
                    oldest = id;
                }
            }
            records.remove(oldest);
        }
        records.put(authnRequestId, new JSONObject().put("started", System.currentTimeMillis())
                .put("authnRequest", formattedXml).put("startedFrom", remoteIp));
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings(TEST_RECORDS + idpId), records.toString());
    }

    /** A test with this AuthnRequest was started less than 30 minutes ago and has no result yet. */
    public synchronized boolean isTestStarted(String idpId, String authnRequestId) {
        JSONObject record = authnRequestId == null ? null : testRecords(idpId).optJSONObject(authnRequestId);
        return record != null && !record.has("finished")
                && System.currentTimeMillis() - record.getLong("started") < TEST_LIFETIME_MS;
    }

    /**
     * Records the outcome of a started test: the validation's result types, the evaluation (null
     * when validation failed), the response's XML and the address it came from.
     */
    public synchronized void recordTestResult(String idpId, SamlResponseValidationResult result, SAMLResponseEvaluationResult evaluation,
                                              String responseXml, String remoteIp) {
        JSONObject records = testRecords(idpId);
        JSONObject record = records.optJSONObject(result.getAuthnRequestID());
        if (record == null) {
            return;
        }
        JSONArray validation = new JSONArray();
        result.getResults().forEach(r -> validation.put(r.toString()));
        record.put("finished", System.currentTimeMillis()).put("finishedFrom", remoteIp).put("response", responseXml)
                .put("validationResults", validation);
        if (evaluation != null) {
            record.put("evaluation", String.valueOf(evaluation.getCode())).put("username", evaluation.getSearchedUsername());
            if (evaluation.getResolvedPrincipalEntry() != null) {
                evaluation.getResolvedPrincipalEntry().getPrincipal().ifPresent(p -> record.put("principal", p.getName()));
            }
        }
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings(TEST_RECORDS + idpId), records.toString());
    }

    /** The record of the test with this AuthnRequest ID; null when there is none. */
    public synchronized JSONObject getTestRecord(String idpId, String authnRequestId) {
        return testRecords(idpId).optJSONObject(authnRequestId);
    }

    private JSONObject testRecords(String idpId) {
        Object stored = settings.get(PluginKey.wrapKeyWithPrefixForPluginSettings(TEST_RECORDS + idpId));
        return stored == null ? new JSONObject() : new JSONObject(stored.toString());
    }

    /**
     * Writes the configuration to a temp file beside its file and moves it into place, so readers
     * see the old or the new file whole, then renews the state id.
     */
    public synchronized void updateIdpConfiguration(IdpConfiguration configuration) {
        if (StringUtils.isBlank(configuration.getId()) || !StringUtils.isAlphanumeric(configuration.getId())) {
            throw new IllegalArgumentException("An identity provider's id must be alphanumeric");
        }
        File directory = new File(getProvidersDirectory(), configuration.getId());
        File tempFile = new File(directory, "temp_" + CONFIG_FILE);
        try {
            FileUtils.writeStringToFile(tempFile, jsonWrapper.buildJsonString(configuration), StandardCharsets.UTF_8);
            Files.move(tempFile.toPath(), new File(directory, CONFIG_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        settings.put(STATE_ID_KEY, UUID.randomUUID().toString());
    }

    private File getProvidersDirectory() {
        return new File(hostApp.getHomeDirectory(), "identity_providers");
    }

    private String currentStateId() {
        return (String) settings.get(STATE_ID_KEY);
    }

    /** A file that fails to parse is logged and left out. */
    private synchronized void readState() {
        stateId = currentStateId();
        List<IdpConfiguration> read = new ArrayList<>();
        File[] directories = getProvidersDirectory().listFiles(child -> new File(child, CONFIG_FILE).isFile());
        for (File directory : directories == null ? new File[0] : directories) {
            File file = new File(directory, CONFIG_FILE);
            try (InputStream is = Files.newInputStream(file.toPath())) {
                read.add(jsonWrapper.objectReader().readValue(is, IdpConfiguration.class));
            } catch (Exception e) {
                log.error("Exception parsing json file for identity provider config: " + file.getAbsolutePath(), e);
            }
        }
        identityProviders = Collections.unmodifiableList(read);
    }
}
