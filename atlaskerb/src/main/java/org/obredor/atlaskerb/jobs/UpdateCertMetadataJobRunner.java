/*
 * Scheduled job that keeps SAML identity provider settings in step with each provider's published
 * metadata. Every run first refreshes enabled SAML IdPs with automatic refresh turned on. It
 * fetches their metadata over a connection pinned to the stored TLS fingerprint, parses it, and
 * writes back the SSO location, binding, logout URL, signing certificates and entity ID through
 * IdpConfManager. A second pass stores a missing entity ID for the other SAML IdPs, but only when
 * their metadata lists a signing certificate already stored for them. Only the first pass decides
 * the job's response. Its per-IdP Left/Right outcomes are turned into the status message.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.inject.Inject;

import obredor.shaded.org.opensaml.saml.saml2.metadata.EntityDescriptor;
import obredor.shaded.org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

import org.apache.commons.io.IOUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.security.PinnedCertificateTrustManager;
import org.obredor.samllib.xml.MetadataParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.startsWithIgnoreCase;
import static org.apache.commons.lang3.StringUtils.trimToNull;
import static org.obredor.atlaskerb.utils.ErrorUtils.createErrorMessage;

/**
 * Job runner automatically updating the certificate and metadata
 * for SAML IdPs that have this functionality enabled.
 *
 */
@Component
public class UpdateCertMetadataJobRunner implements JobRunner {

    /**
     * String concatenation uses Class.toString(), so the key is "class " followed by the fully
     * qualified class name and ".job".
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UpdateCertMetadataJobRunner.class + ".job");
    private static final Logger log = LoggerFactory.getLogger(UpdateCertMetadataJobRunner.class);
    private final IdpConfManager idpConfManager;

    @Inject
    public UpdateCertMetadataJobRunner(IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }

    /**
     * The outer Try fails only if loading or filtering the IdPs throws. A metadata failure for one
     * IdP is caught inside its own Try, logged, and reported as a Left, so the other IdPs are
     * still processed.
     */
    public Try<List<Either<SamlIdpConfiguration, SamlIdpConfiguration>>> refreshSamlCertificatesFromMetadata() {
        MetadataParser metadataParser = new MetadataParser();
        return Try.of(idpConfManager::getIdentityProviders)
                .mapTry(List::ofAll)
                .mapTry(idps -> idps.filter(IdpConfiguration::isEnabled)
                                .filter(idpConfiguration -> idpConfiguration instanceof SamlIdpConfiguration)
                                .map(SamlIdpConfiguration.class::cast)
                                .filter(SamlIdpConfiguration::isAutoRefreshMetadataEnabled)
                                .map(idp -> {

                                    // A missing fingerprint is passed on as an empty string
                                    // instead of null.
                                    String fingerprint = Option.of(idp.getTlsFingerprint()).getOrElse("");
                                    // Reading the URL is wrapped separately so the failure log
                                    // below can quote it whenever it was readable, even if a later
                                    // step failed.
                                    Try<String> maybeMetadataURLSaved = Try.of(idp::getMetadataUrl);
                                    // Each mapTry runs only if the previous step succeeded. The
                                    // first exception, including one while updating from a parsed
                                    // descriptor, skips the rest and is logged by onFailure.
                                    Try<EntityDescriptor> entityDescriptorTry = maybeMetadataURLSaved
                                            .mapTry(URI::new)
                                            .mapTry(URI::toURL)
                                            .mapTry(url -> PinnedCertificateTrustManager.openMetadataConnection(url, fingerprint))
                                            .mapTry(URLConnection::getInputStream)
                                            // Read the metadata once so it can be both logged and parsed,
                                            // closing the stream afterwards
                                            .mapTry(is -> {
                                                try (is) {
                                                    return IOUtils.toByteArray(is);
                                                }
                                            })
                                            .andThenTry(metadataBytes -> log.trace(format("Received SAML metadata XML for IdP %s (%s): %s", idp.getName(), idp.getId(), new String(metadataBytes, StandardCharsets.UTF_8))))
                                            .mapTry(metadataBytes -> metadataParser.parse(new ByteArrayInputStream(metadataBytes)))
                                            .andThenTry(metadata -> {
                                                        // An exception thrown in this block fails this
                                                        // IdP's Try only, so it is reported as a Left.
                                                        IDPSSODescriptor idpDesc = metadataParser.getIDPDescriptorForSaml(metadata);
                                                        java.util.List<byte[]> signingCerts = metadataParser.getSigningCerts(idpDesc);
                                                        MetadataParser.IdpSsoLocation idpLocation = metadataParser.getIdpSsoLocation(idpDesc);
                                                        String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpDesc);

                                                        // The builder starts from the current configuration.
                                                        // The calls below set the values taken from the
                                                        // metadata before the result is saved.
                                                        IdpConfigurationBuilder.Saml builder = IdpConfigurationBuilder.of(idp);
                                                        builder.setIdpUrl(idpLocation.getLocation());
                                                        builder.setUsePostBinding(idpLocation.usePostBinding());
                                                        builder.setIdpSingleLogoutServiceURL(idpSingleLogoutServiceURL);
                                                        builder.setSigningCerts(signingCerts);
                                                        // Also store the entity ID listed in the metadata.
                                                        builder.setIdpEntityId(metadata.getEntityID());
                                                        idpConfManager.updateIdpConfiguration(builder.build());

                                                        log.info(format("Successfully updated SAML metadata for %s (%s)", idp.getName(), idp.getId()));
                                                    }
                                            )
                                            .onFailure(e -> log.warn(createErrorMessage("KSSO-2N243PO7IF", format("Failed to automatically update metadata for IdP %s (%s), requesting metadata URL %s", idp.getName(), idp.getId(), maybeMetadataURLSaved.getOrElse(""))), e));
                                    // Failure maps to Left(idp) and success to Right(idp). Both
                                    // sides carry the configuration as it was before the update,
                                    // and the bimap casts only fix the Left type that Either.left
                                    // cannot infer.
                                    return entityDescriptorTry
                                            .fold(throwable -> Either.left(idp), metadata -> Either.<SamlIdpConfiguration, SamlIdpConfiguration>right(idp))
                                            .bimap(SamlIdpConfiguration.class::cast, SamlIdpConfiguration.class::cast);
                                }))
                .onFailure(e -> log.error(createErrorMessage("KSSO-IT8GST58N7", "Exception updating SAML certificate metadata: "), e));
    }

    /**
     * Read the entity ID of each SAML IdP that has none stored and whose metadata is not
     * refreshed automatically from its https metadata URL, and store it on the IdP
     * configuration.
     *
     * The entity ID is only stored once the metadata lists one of the IdP's trusted signing
     * certificates.
     *
     * @return the IdPs whose entity IDs were stored on this run
     */
    public List<SamlIdpConfiguration> storeMissingEntityIdsFromMetadata() {
        // The predicate storeEntityIdFromMetadata also performs the update, and vavr's List
        // filters eagerly, so the network reads and writes happen while this chain runs. An
        // exception from getIdentityProviders is not caught here.
        return List.ofAll(idpConfManager.getIdentityProviders())
                .filter(SamlIdpConfiguration.class::isInstance)
                .map(SamlIdpConfiguration.class::cast)
                // Automatic metadata refresh already stores the entity IDs of the other IdPs
                .filter(idp -> !idp.isEnabled() || !idp.isAutoRefreshMetadataEnabled())
                .filter(idp -> isBlank(idp.getIdpEntityId()))
                .filter(idp -> startsWithIgnoreCase(idp.getMetadataUrl(), "https://"))
                .filter(this::storeEntityIdFromMetadata);
    }

    private boolean storeEntityIdFromMetadata(SamlIdpConfiguration idp) {
        // A failed read is logged with its cause and the IdP is left out of the returned list.
        Try<Metadata> metadata = readMetadata(idp);
        if (metadata.isFailure()) {
            log.warn(createErrorMessage("KSSO-QQ3RGEJCZF", format("Could not read the entity ID of SAML IdP %s (%s) from its metadata URL %s. Refresh its metadata on its Metadata page to store it.", idp.getName(), idp.getId(), idp.getMetadataUrl())), metadata.getCause());
            return false;
        }
        // trimToNull treats a missing or whitespace-only entity ID as absent.
        String entityId = trimToNull(metadata.get().entityId);
        // The entity ID is stored only if a stored signing certificate is byte-identical to one
        // the metadata lists. Metadata that does not list one of those certificates cannot set the
        // ID.
        if (entityId != null && sharesSigningCert(idp.getSigningCerts(), metadata.get().signingCerts)) {
            // Only the entity ID is changed here. The stored signing certificates and URLs are
            // left as they are.
            idpConfManager.updateIdpConfiguration(IdpConfigurationBuilder.of(idp).setIdpEntityId(entityId).build());
            log.info("Stored entity ID '{}' for SAML IdP {} ({}) from its metadata URL", entityId, idp.getName(), idp.getId());
            return true;
        }
        log.warn("Not storing an entity ID for SAML IdP {} ({}): its metadata at {} lists none of the signing certificates trusted for it", idp.getName(), idp.getId(), idp.getMetadataUrl());
        return false;
    }

    /**
     * Read the entity ID and the signing certificates of an IdP from its metadata
     */
    Try<Metadata> readMetadata(SamlIdpConfiguration idp) {
        // A new parser is created for each call, as the refresh pass does for each run.
        MetadataParser metadataParser = new MetadataParser();
        String fingerprint = Option.of(idp.getTlsFingerprint()).getOrElse("");
        return Try.of(() -> new URI(idp.getMetadataUrl()).toURL())
                .mapTry(url -> PinnedCertificateTrustManager.openMetadataConnection(url, fingerprint))
                .mapTry(connection -> {
                    // try-with-resources closes the stream once parsing ends, whether or not the
                    // parse succeeds.
                    try (InputStream is = connection.getInputStream()) {
                        return metadataParser.parse(is);
                    }
                })
                .mapTry(descriptor -> {
                    // The signing certificates come from the IdP SSO descriptor, while the entity
                    // ID is taken from the enclosing EntityDescriptor.
                    IDPSSODescriptor descr = metadataParser.getIDPDescriptorForSaml(descriptor);
                    return new Metadata(descriptor.getEntityID(), metadataParser.getSigningCerts(descr));
                });
    }

    /**
     * Returns true as soon as any pair of certificates matches byte for byte, checking every pair.
     * For example, with stored [A, B] and listed [C, B], the pair B/B matches and true is
     * returned. A null or empty list on either side gives false.
     */
    static boolean sharesSigningCert(java.util.List<byte[]> storedSigningCerts, java.util.List<byte[]> metadataSigningCerts) {
        if (storedSigningCerts == null || metadataSigningCerts == null) {
            return false;
        }
        for (byte[] trusted : storedSigningCerts) {
            for (byte[] listed : metadataSigningCerts) {
                if (Arrays.equals(trusted, listed)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // The refresh runs first, and the entity-ID pass runs afterwards whatever the refresh
        // returned. Failures in the second pass are only logged and never change the job response.
        Try<List<Either<SamlIdpConfiguration, SamlIdpConfiguration>>> refreshedIdps = refreshSamlCertificatesFromMetadata();
        Try.of(this::storeMissingEntityIdsFromMetadata)
                .onFailure(e -> log.error(createErrorMessage("KSSO-E342YG5M3T", "Exception storing SAML entity IDs from metadata: "), e));

        if (refreshedIdps.isSuccess()) {
            List<Either<SamlIdpConfiguration, SamlIdpConfiguration>> idpsUpdated = refreshedIdps.get();
            return JobRunnerResponse.success(formatMessageReport(idpsUpdated));
        }
        else {
            Throwable e = refreshedIdps.getCause();
            // The failure message carries the exception's class and message, since the stack trace
            // is already logged.
            return JobRunnerResponse.failed("Exception updating SAML certificate metadata: " + e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * A SAML IdP's entity ID together with the signing certificates its metadata lists for it
     */
    static final class Metadata {

        /**
         * Taken as the parser returns it. Null or blank values are handled by trimToNull in
         * storeEntityIdFromMetadata.
         */
        final String entityId;
        /**
         * Compared byte for byte by sharesSigningCert.
         */
        final java.util.List<byte[]> signingCerts;

        Metadata(String entityId, java.util.List<byte[]> signingCerts) {
            this.entityId = entityId;
            this.signingCerts = signingCerts;
        }
    }

    /**
     * Reports failures ahead of successes. With Left A (1) and Right B (2) the message is "Failed
     * to update SAML metadata for IdP(s): [A (1)]". Three Rights give "Successfully updated SAML
     * metadata for 3 IdP(s)". An empty list gives an empty string, and so does any exception while
     * formatting.
     */
    private String formatMessageReport(List<Either<SamlIdpConfiguration, SamlIdpConfiguration>> idpsUpdated) {
        return Try.of(() -> {
            List<String> failedIdps = idpsUpdated
                    .filter(Either::isLeft)
                    .map(Either::getLeft)
                    .map(failedIdp -> format("%s (%s)", failedIdp.getName(), failedIdp.getId()));
            List<String> successIdps = idpsUpdated
                    .filter(Either::isRight)
                    .map(Either::get)
                    .map(idp -> format("%s (%s)", idp.getName(), idp.getId()));
            if (failedIdps.nonEmpty()) {
                // intersperse places ", " between the names and foldLeft joins them, so [A (1), C
                // (3)] becomes "A (1), C (3)".
                return format("Failed to update SAML metadata for IdP(s): [%s]",
                        failedIdps
                                .intersperse(", ")
                                .foldLeft("", String::concat)
                );
            }
            else if (successIdps.nonEmpty()) {
                return format("Successfully updated SAML metadata for %d IdP(s)",
                        successIdps.size());
            }
            else {
                return "";
            }
        }).getOrElse("");
    }
}
