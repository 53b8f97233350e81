/*
 * Builds the fixed list of upgrade notes for an installation, works out which notes apply to its
 * configuration, and keeps the record of which notes are required and verified. Instance takes one
 * snapshot of the configuration, and every note factory reads only that snapshot, so all(),
 * releases(), idsOf() and the state methods all see the same notes in the same order. update()
 * compares the last seen release with the current one, marks the applicable notes added between
 * them as required, and saves both the state and the new seen release. verify() and unverify()
 * load the saved state, change it and write it back. Each of these three is synchronized on the
 * class, so their load, modify and save steps never interleave with each other.
 */
package org.obredor.atlaskerb.upgrade.notes;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.utils.Version;

@SuppressWarnings("PMD.TooManyMethods")
public final class UpgradeNotes {
    // Versions a note can be added in.
    static final Version V8_16_0 = Version.of(8, 16, 0);
    /**
     * Patch releases get their own constants because compare orders by patch number too. A site
     * that has seen 8.16.0 is still shown the 8.16.1 notes, since 8.16.1 compares as newer.
     */
    static final Version V8_16_1 = Version.of(8, 16, 1);
    /**
     * NEWEST is set to this constant, so currentRelease never returns anything older than 8.17.0.
     * A running 8.16.1 is treated as 8.17.0, and the 8.17.0 notes fall inside the window that
     * update marks.
     */
    static final Version V8_17_0 = Version.of(8, 17, 0);

    // The newest release that has upgrade notes. A newer running release takes its place (see
    // {@code currentRelease}).
    static final Version NEWEST = V8_17_0;

    /**
     * Note ids that were replaced by newer notes, mapped to the ids that replace them.
     */
    private static final Map<String, List<String>> REPLACED =
            Collections.singletonMap(
                    "saml-response-checks", Arrays.asList("saml-issuer", "saml-single-assertion"));

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private UpgradeNotes() {}

    /**
     * Snapshot of the configuration that decides whether notes apply and what they list.
     *
     * @param productName The display name of the host application.
     * @param baseUrl The canonical base URL of the host application.
     * @param idps All configured identity providers.
     * @param httpsBaseUrl Whether the base URL uses HTTPS.
     * @param behindProxy Whether a proxy's client IP header is configured.
     * @param traditionalLoginPrevented Whether traditional login is prevented on this product.
     * @param jira Whether the host application is Jira.
     * @param headerAuth Whether HTTP header authentication is restricted to an allowed list.
     * @param apiTokens Whether API tokens are accepted.
     * @param resourceServers Whether any OAuth resource server is enabled.
     * @param pathRules Whether Obredor SSO may deny requests by path, that is whether login is required,
     *     certain paths are forced through login, or the REST API is restricted to API tokens.
     * @param kerberosEnabled Whether Kerberos is enabled and its keytab is configured.
     * @param kerberosUsernameAttributes The Active Directory user directories that look up users by a
     *     non-default attribute, by directory name. Empty unless Kerberos is enabled.
     * @param usernameCollisionHardeningEnabled Whether collision hardening is already on. When it is,
     *     {@code usernameCollisionHardening} must not tell the administrator to turn it on.
     */
    public static final class Instance {
        /**
         * These fields are package-private and final, and the note factories read them directly.
         * The constructors store the collection and map references exactly as they are given.
         */
        final String productName,
                baseUrl;
                /**
                 * The list may mix SAML and OIDC configurations. The helper methods pick each kind
                 * with isSaml or isOidc and then cast it. The order of this collection becomes the
                 * order of every affected list.
                 */
                final Collection<IdpConfiguration> idps;
        /**
         * The ten flags are fixed at construction. The shorter constructors set the ones they do
         * not take to false, which turns off every note that depends on them.
         */
        final boolean httpsBaseUrl,
                behindProxy,
                traditionalLoginPrevented,
                jira,
                headerAuth,
                apiTokens,
                resourceServers,
                pathRules,
                kerberosEnabled,
                usernameCollisionHardeningEnabled;
                /**
                 * Holds directory names mapped to username attributes and must never be null,
                 * because usernameCollisionHardening and lookupFromAnotherAttributeAction call
                 * isEmpty on it. When of() builds it, the map keeps the order in which the
                 * directories were returned.
                 */
                final Map<String, String> kerberosUsernameAttributes;

        /**
         * This shorter constructor leaves out API tokens and resource servers. It delegates with
         * both set to false, so apiRequestSessions and apiResponseCodes come out NOT_APPLICABLE.
         */
        Instance(
                String productName,
                String baseUrl,
                Collection<IdpConfiguration> idps,
                boolean httpsBaseUrl,
                boolean behindProxy,
                boolean traditionalLoginPrevented,
                boolean jira,
                boolean headerAuth) {
            // This call passes false for apiTokens and resourceServers to the next constructor,
            // which in turn fills in the remaining defaults.
            this(
                    productName,
                    baseUrl,
                    idps,
                    httpsBaseUrl,
                    behindProxy,
                    traditionalLoginPrevented,
                    jira,
                    headerAuth,
                    false,
                    false);
        }

        /**
         * Adds apiTokens and resourceServers to the shorter form. Path rules, Kerberos and
         * hardening still default to off.
         */
        Instance(
                String productName,
                String baseUrl,
                Collection<IdpConfiguration> idps,
                boolean httpsBaseUrl,
                boolean behindProxy,
                boolean traditionalLoginPrevented,
                boolean jira,
                boolean headerAuth,
                boolean apiTokens,
                boolean resourceServers) {
            // Passes pathRules as false, so requestPathHardening depends only on
            // traditionalLoginPrevented for this form.
            this(
                    productName,
                    baseUrl,
                    idps,
                    httpsBaseUrl,
                    behindProxy,
                    traditionalLoginPrevented,
                    jira,
                    headerAuth,
                    apiTokens,
                    resourceServers,
                    false);
        }

        /**
         * Takes pathRules but leaves Kerberos out. It delegates with Kerberos off and an empty
         * map, which keeps the map non-null.
         */
        Instance(
                String productName,
                String baseUrl,
                Collection<IdpConfiguration> idps,
                boolean httpsBaseUrl,
                boolean behindProxy,
                boolean traditionalLoginPrevented,
                boolean jira,
                boolean headerAuth,
                boolean apiTokens,
                boolean resourceServers,
                boolean pathRules) {
            // Passes an empty map rather than null, because usernameCollisionHardening calls
            // isEmpty on kerberosUsernameAttributes without checking for null.
            this(
                    productName,
                    baseUrl,
                    idps,
                    httpsBaseUrl,
                    behindProxy,
                    traditionalLoginPrevented,
                    jira,
                    headerAuth,
                    apiTokens,
                    resourceServers,
                    pathRules,
                    false,
                    Collections.emptyMap());
        }

        /**
         * Takes the Kerberos values but leaves hardening out, so hardening is reported as off. The
         * collision note can then reach APPLIES or CHECK.
         */
        Instance(
                String productName,
                String baseUrl,
                Collection<IdpConfiguration> idps,
                boolean httpsBaseUrl,
                boolean behindProxy,
                boolean traditionalLoginPrevented,
                boolean jira,
                boolean headerAuth,
                boolean apiTokens,
                boolean resourceServers,
                boolean pathRules,
                boolean kerberosEnabled,
                Map<String, String> kerberosUsernameAttributes) {
            // Passes usernameCollisionHardeningEnabled as false, which sends
            // usernameCollisionHardening past its first branch.
            this(
                    productName,
                    baseUrl,
                    idps,
                    httpsBaseUrl,
                    behindProxy,
                    traditionalLoginPrevented,
                    jira,
                    headerAuth,
                    apiTokens,
                    resourceServers,
                    pathRules,
                    kerberosEnabled,
                    kerberosUsernameAttributes,
                    false);
        }

        /**
         * The full constructor that every other constructor ends in. It does no validation.
         * Callers must pass a non-null idps collection and a non-null map, because the note
         * factories stream and query both without null checks.
         */
        Instance(
                String productName,
                String baseUrl,
                Collection<IdpConfiguration> idps,
                boolean httpsBaseUrl,
                boolean behindProxy,
                boolean traditionalLoginPrevented,
                boolean jira,
                boolean headerAuth,
                boolean apiTokens,
                boolean resourceServers,
                boolean pathRules,
                boolean kerberosEnabled,
                Map<String, String> kerberosUsernameAttributes,
                boolean usernameCollisionHardeningEnabled) {
            this.productName = productName;
            this.baseUrl = baseUrl;
            this.idps = idps;
            this.httpsBaseUrl = httpsBaseUrl;
            this.behindProxy = behindProxy;
            this.traditionalLoginPrevented = traditionalLoginPrevented;
            this.jira = jira;
            this.headerAuth = headerAuth;
            this.apiTokens = apiTokens;
            this.resourceServers = resourceServers;
            this.pathRules = pathRules;
            this.kerberosEnabled = kerberosEnabled;
            this.kerberosUsernameAttributes = kerberosUsernameAttributes;
            this.usernameCollisionHardeningEnabled = usernameCollisionHardeningEnabled;
        }

        /**
         * Reads every setting from the managers once and turns each into a plain flag, so the
         * notes built from this snapshot never call back into the configuration. The identity
         * provider list is copied into a new ArrayList. Later changes through idpConfManager
         * therefore do not alter a snapshot that is already built.
         */
        public static Instance of(
                KerbConfManager kerbConfManager,
                IdpConfManager idpConfManager,
                ApplicationProperties applicationProperties,
                HostApp hostApp) {
            // Kerberos only counts once its keytab is configured too.
            boolean kerberosEnabled =
                    kerbConfManager.isKerberosEnabled() && kerbConfManager.isKeytabConfigured();
            // The Active Directory directories that use another username attribute than sAMAccountName.
            // There is nothing to list without Kerberos.
            Map<String, String> kerberosUsernameAttributes =
                    kerberosEnabled
                            ? nonSamAccountNameUsernameAttributes(
                                    hostApp.getCrowdDirectoryService().findAllDirectories())
                            : Collections.emptyMap();
            return new Instance(
                    applicationProperties.getDisplayName(),
                    applicationProperties.getBaseUrl(UrlMode.CANONICAL),
                    new ArrayList<>(idpConfManager.getIdentityProviders()),
                    StringUtils.startsWithIgnoreCase(
                            applicationProperties.getBaseUrl(UrlMode.CANONICAL), "https://"),
                    kerbConfManager.getPreferredProxyHeader() != null,
                    kerbConfManager.isTraditionalLoginPrevented()
                            || kerbConfManager.isTraditionalLoginJsmPrevented(),
                    hostApp instanceof JiraHostApp,
                    StringUtils.isNotBlank(kerbConfManager.getHeaderUsernameIpUnblockedListAsString()),
                    Boolean.TRUE.equals(kerbConfManager.isApiTokensEnabled()),
                    hostApp.isAnyResourceServerEnabled(),
                    kerbConfManager.isRequireLogin()
                            || !kerbConfManager.getForcedSsoUrls().isEmpty()
                            || kerbConfManager.isRestApiRestrictedToApiTokens(),
                    kerberosEnabled,
                    kerberosUsernameAttributes,
                    kerbConfManager.isUsernameCollisionHardeningEnabled());
        }

        /**
         * The active Active Directory user directories that look up users by an attribute other than the
         * default sAMAccountName, mapped from directory name to that attribute.
         */
        static Map<String, String> nonSamAccountNameUsernameAttributes(List<Directory> directories) {
            // The attribute on a directory that holds its username attribute name. An absent or
            // blank value is treated as the default.
            final String usernameAttributeKey = "ldap.user.username";
            // A LinkedHashMap keeps the directories in input order, and
            // kerberosUsernameAttributeSentence lists them in that same order.
            Map<String, String> usernameAttributes = new LinkedHashMap<>();

            // Each directory is tested on its own. A directory that is skipped never affects the
            // others.
            for (Directory directory : directories) {
                // The attributes map may be null, so the check below runs before anything reads
                // from it.
                Map<String, String> attributes = directory.getAttributes();

                // The null check must come first. Because || short-circuits, isActiveDirectory
                // only runs for a non-null map, and it reads getAttributes() again without a check
                // of its own.
                if (attributes == null || !directory.isActive() || !isActiveDirectory(directory)) {
                    continue;
                }

                // A missing key yields null, which the blank test below treats the same as an
                // empty value.
                String usernameAttribute = attributes.get(usernameAttributeKey);
                // The comparison ignores case, so "SAMACCOUNTNAME" counts as the default and is
                // not listed. A value such as "userPrincipalName" is not the default.
                boolean isSamAccountName =
                        StringUtils.isBlank(usernameAttribute)
                                || "sAMAccountName".equalsIgnoreCase(usernameAttribute);

                // Only directories with a non-default attribute are recorded. With the example
                // above, the directory name maps to "userPrincipalName".
                if (!isSamAccountName) {
                    // The key is the directory name. If two directories share a name, the later
                    // one overwrites the earlier entry while keeping the earlier entry's position.
                    usernameAttributes.put(directory.getName(), usernameAttribute);
                }
            }

            // The result is an empty map when no active Active Directory uses a non-default
            // attribute, which includes an empty directory list.
            return usernameAttributes;
        }

        /**
         * Whether the directory is an Active Directory, either by its implementation class or by its
         * `crowd.delegated.directory.type` attribute for a delegated directory.
         */
        private static boolean isActiveDirectory(Directory directory) {
            // This class name is compared exactly and case-sensitively, both against the
            // implementation class and against the delegated-type attribute.
            String activeDirectoryClass = "com.atlassian.crowd.directory.MicrosoftActiveDirectory";

            // Either match is enough. The precondition is that getAttributes() is non-null, which
            // the caller checks before calling.
            return activeDirectoryClass.equals(directory.getImplementationClass())
                    || activeDirectoryClass.equals(directory.getAttributes().get("crowd.delegated.directory.type"));
        }
    }

    /**
     * Builds all seventeen notes on every call, whether or not they apply. Notes that do not apply
     * carry NOT_APPLICABLE instead of being left out. The list order is fixed by this call, and
     * releases() and idsOf() see notes in this order. Ids must stay unique, because update, verify
     * and state(…, Instance) gather them into sets and lists of ids.
     */
    public static List<UpgradeNote> all(Instance instance) {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove notes from the
        // result.
        return Arrays.asList(
                encryptedAssertions(instance),
                httpMetadata(instance),
                samlIssuer(instance),
                samlSingleAssertion(instance),
                samlBaseUrl(instance),
                browserBinding(instance),
                oidcRequireMfa(instance),
                githubRequireMfa(instance),
                proxyCount(instance),
                traditionalLogin(instance),
                headerAuth(instance),
                pinnedTls(instance),
                apiRequestSessions(instance),
                apiResponseCodes(instance),
                usernameCollisionHardening(instance),
                samlMissingEntityId(instance),
                requestPathHardening(instance));
    }

    /**
     * The releases that this instance has notes for, newest first, one entry per `since` version.
     */
    public static List<Version> releases(Instance instance) {
        // Maps every note to its since version and keeps the first note per version number. It
        // then sorts newest first by swapping the arguments to compare. For notes with since
        // 8.16.0, 8.16.1 and 8.17.0, the result is 8.17.0, 8.16.1, 8.16.0. Notes that do not apply
        // still contribute their release.
        return all(instance).stream()
                .map(UpgradeNote::getSince)
                .filter(distinctBy(Version::getVersionNumber))
                .sorted((a, b) -> compare(b, a))
                .collect(Collectors.toList());
    }

    /**
     * Parses the stored state string as it is. Replaced ids are not mapped, and ids this instance
     * has no note for are not pruned.
     */
    public static UpgradeNotesState state(KerbConfManager kerbConfManager) {
        return UpgradeNotesState.parse(kerbConfManager.getUpgradeNotesState());
    }

    // The saved state with replaced note ids swapped for their replacements, pruned to the note ids this
    // instance has. Not saved.
    static UpgradeNotesState state(KerbConfManager kerbConfManager, Instance instance) {
        // Starts from the raw parsed state. The replacing and pruning below change only this
        // in-memory copy.
        UpgradeNotesState state = state(kerbConfManager);
        // Replacement must run before retainRequired. Otherwise the old id, which has no note in
        // all(), would already be pruned and there would be nothing left to map to its
        // replacements.
        REPLACED.forEach(state::replaceRequired);
        state.retainRequired(
                all(instance).stream().map(UpgradeNote::getId).collect(Collectors.toSet()));
        // Not written back here. update() saves this state after marking notes, and state changes
        // from verify() and unverify() start from the raw state instead.
        return state;
    }

    /**
     * Marks the notes that apply to the configuration and were added after the last seen release, up to
     * the current release, as required, and records the current release as seen. Without a seen release,
     * nothing is marked.
     */
    public static synchronized UpgradeNotesState update(
            KerbConfManager kerbConfManager, Instance instance, Version running) {
        // Starts from the replaced and pruned state, so any save below also stores those changes.
        UpgradeNotesState state = state(kerbConfManager, instance);
        // Uses the stored seen version when there is one, and otherwise the saved configuration
        // version. When neither is present the Option is empty and nothing is marked.
        Option<Version> seen =
                kerbConfManager
                        .getUpgradeNotesSeenVersion()
                        .orElse(kerbConfManager::getSavedKssoConfigVersion);
        // The current release is at least NEWEST. With a running version of 8.16.1 this is 8.17.0,
        // and with 8.18.2 it stays 8.18.2.
        Version current = currentRelease(running);

        // Nothing to mark without an earlier release, or when it is not older than the current one.
        if (seen.isEmpty() || compare(seen.get(), current) >= 0) {
            // Returns without saving anything, and without moving the seen version. For example, a
            // seen version of 8.17.0 with a current release of 8.17.0 compares as 0, so the state
            // comes back unmarked and the stored state is left as it was.
            return state;
        }
        // Require the applicable notes added after the seen release, up to the current one.
        state.require(
                all(instance).stream()
                        .filter(note -> compare(note.getSince(), seen.get()) > 0)
                        .filter(note -> compare(note.getSince(), current) <= 0)
                        .filter(UpgradeNote::isUsedByConfiguration)
                        .map(UpgradeNote::getId)
                        .collect(Collectors.toList()));

        // The marked window is since greater than seen and since at most current, limited to notes
        // whose isUsedByConfiguration is true. With seen 8.16.0 and current 8.17.0, the 8.16.1 and
        // 8.17.0 notes qualify and the 8.16.0 notes do not. The state is saved before the seen
        // version.
        kerbConfManager.setUpgradeNotesState(state.serialize());
        // Record the current release so the next upgrade is counted from it.
        kerbConfManager.setUpgradeNotesSeenVersion(current);
        // Returns the same state object that was just saved, with the newly required ids included.
        return state;
    }

    /**
     * Verifies the given note ids and saves the state. Ids that are not notes for this instance are
     * ignored. When none match, nothing is saved.
     */
    public static synchronized void verify(
            KerbConfManager kerbConfManager,
            Instance instance,
            List<String> ids,
            String by,
            String date,
            String action) {
        // The ids of every note for this instance, collected into a set for quick membership
        // checks.
        Set<String> known =
                all(instance).stream().map(UpgradeNote::getId).collect(Collectors.toSet());
        // Keeps the caller's order and drops unknown ids. Duplicates in the input are not removed
        // here.
        List<String> verified =
                ids.stream().filter(known::contains).collect(Collectors.toList());
        // With no known ids, the method returns before loading the state, so nothing is read or
        // written.
        if (verified.isEmpty()) {
            return;
        }

        // Uses the raw saved state and not state(kerbConfManager, instance). Replaced ids are
        // therefore neither mapped nor pruned before this save.
        UpgradeNotesState state = state(kerbConfManager);
        // One call records the same by, date and action for every verified id.
        state.verify(verified, by, date, action);
        // Writes the whole state back, not only the ids that changed.
        kerbConfManager.setUpgradeNotesState(state.serialize());
    }

    /**
     * Removes the verification of a note and saves the state.
     *
     * @param by Who removed the verification.
     * @param date When the verification was removed.
     */
    public static synchronized void unverify(
            KerbConfManager kerbConfManager, String id, String by, String date) {
        // The id is not checked against the notes for any instance. Whatever id is given is passed
        // to the state unchanged.
        UpgradeNotesState state = state(kerbConfManager);
        state.unverify(id, by, date);
        // Saves the whole state after the change, in the same way verify does.
        kerbConfManager.setUpgradeNotesState(state.serialize());
    }

    /**
     * Matches the release string exactly, using equals against getSinceVersion. A release written
     * in any other form returns an empty list. Notes that do not apply are included as well.
     */
    public static List<String> idsOf(Instance instance, String release) {
        return all(instance).stream()
                .filter(note -> note.getSinceVersion().equals(release))
                .map(UpgradeNote::getId)
                .collect(Collectors.toList());
    }

    /**
     * The newer of the running version and {@link #NEWEST}, rebuilt from its version number.
     */
    static Version currentRelease(Version running) {
        // Returns the larger of the running version and NEWEST, using compare. For example,
        // running 8.16.1 gives 8.17.0, and running 8.19.0 gives 8.19.0. The winner is then rebuilt
        // with Version.of from its version number.
        return Arrays.asList(running, NEWEST).stream()
                .max(UpgradeNotes::compare)
                .map(version -> Version.of(version.getVersionNumber()))
                .orElse(running);
    }

    /**
     * Returns a stateful filter whose set lives as long as the predicate does. Each call creates a
     * fresh set, so each stream needs its own predicate. The filter relies on the stream running
     * sequentially.
     */
    private static <T> Predicate<T> distinctBy(Function<T, Object> key) {
        Set<Object> seen = new HashSet<>();

        // Set.add returns false for a key that is already present, so only the first element with
        // each key passes. Later elements with the same key are dropped.
        return t -> seen.add(key.apply(t));
    }

    // Orders versions by their major, minor and patch numbers.
    static int compare(Version a, Version b) {
        // Only major, minor and patch are compared. Two versions equal in those three numbers
        // count as the same release for update and currentRelease.
        return Comparator.comparingInt(Version::getMajor)
                .thenComparingInt(Version::getMinor)
                .thenComparingInt(Version::getPatch)
                .compare(a, b);
    }

    /**
     * Lists the SAML identity providers that require encrypted assertions, each linked to its SAML
     * settings page. The note is APPLIES when any are listed and NOT_APPLICABLE otherwise. OIDC
     * providers never appear.
     */
    private static UpgradeNote encryptedAssertions(Instance instance) {
        List<UpgradeNote.Affected> affected =
                getAffectedSamlIdps(
                        instance,
                        SamlIdpConfiguration::isEncryptedAssertionsRequired,
                        idp -> "providers/" + idp.getId() + "/samlsettings");

        // The log code attached by withLogCodes is the same code that the action text asks the
        // administrator to look for.
        return new UpgradeNote(
                        "encrypted-saml-assertions",
                        V8_16_0,
                        "Encrypted SAML assertions",
                        "Assertions encrypted with RSA-1_5 key transport or a CBC block cipher (AES-CBC,"
                                + " Triple DES) are no longer accepted by default.",
                        "Log in through each identity provider listed. If logins fail with KSSO-C8VBOH42GK,"
                                + " configure the identity provider to use AES-GCM and RSA-OAEP, stop requiring"
                                + " encrypted assertions, or turn on allowWeakSamlEncryptionAlgorithms on the Dark"
                                + " Features page.",
                        "dark-features",
                        affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES,
                        affected)
                .withLogCodes("KSSO-C8VBOH42GK");
    }

    private static UpgradeNote httpMetadata(Instance instance) {
        List<UpgradeNote.Affected> affected =
                getAffectedSamlIdps(
                        instance,
                        idp -> StringUtils.startsWithIgnoreCase(idp.getMetadataUrl(), "http://"),
                        idp -> "providers/" + idp.getId() + "/metadata");

        // This note has no log codes. Its status follows the affected list, in the same way
        // encryptedAssertions does.
        return new UpgradeNote(
                "saml-metadata-https",
                V8_16_0,
                "SAML metadata over HTTPS only",
                "Identity provider metadata is only fetched over HTTPS. Metadata URLs starting with"
                        + " http:// are no longer refreshed, so certificate changes at the identity provider"
                        + " are not picked up.",
                "Change the metadata URL of each identity provider listed to https://, or upload its"
                        + " metadata manually and keep it up to date. If an identity provider can only serve"
                        + " its metadata over http, turn on allowHttpSamlMetadata on the Dark Features page.",
                "dark-features",
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES,
                affected);
    }

    /**
     * Every SAML identity provider is listed, each linked to its test page. The status is CHECK as
     * soon as any SAML provider exists, and NOT_APPLICABLE when there is none.
     */
    private static UpgradeNote samlIssuer(Instance instance) {
        List<UpgradeNote.Affected> affected =
                getAffectedSamlIdps(
                        instance,
                        idp -> true,
                        idp -> "providers/" + idp.getId() + "/test");

        // The since version of V8_16_0 places this note in the window of update for any site seen
        // before 8.16.0.
        return new UpgradeNote(
                        "saml-issuer",
                        V8_16_0,
                        "SAML issuer must match the entity ID",
                        "The issuer of a SAML response must match the identity provider's entity ID,"
                                + " which is stored from its metadata.",
                        "Log in through each SAML identity provider listed. If logins fail with KSSO-FYVKRCPHG9"
                                + " because the identity provider's entity ID has changed, update its metadata in"
                                + " Obredor SSO. If an identity provider legitimately uses several issuers, turn"
                                + " on allowAnySamlIssuer on the Dark Features page.",
                        "dark-features",
                        affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK,
                        affected)
                .withLogCodes("KSSO-FYVKRCPHG9");
    }

    /**
     * Uses the same all-SAML selection and test-page link as samlIssuer, so both notes always list
     * the same providers.
     */
    private static UpgradeNote samlSingleAssertion(Instance instance) {
        List<UpgradeNote.Affected> affected =
                getAffectedSamlIdps(
                        instance,
                        idp -> true,
                        idp -> "providers/" + idp.getId() + "/test");

        // This id and saml-issuer are the ids that REPLACED maps the older combined id onto.
        return new UpgradeNote(
                        "saml-single-assertion",
                        V8_16_0,
                        "One assertion per SAML response",
                        "A SAML response may carry only one assertion.",
                        "Log in through each SAML identity provider listed. If logins fail with KSSO-88PIZI3ECM,"
                                + " configure the identity provider to send a single assertion, or turn on"
                                + " allowMultipleSamlAssertions on the Dark Features page.",
                        "dark-features",
                        affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK,
                        affected)
                .withLogCodes("KSSO-88PIZI3ECM");
    }

    /**
     * Uses the same all-SAML selection as the two notes above. The change text includes the
     * snapshot's base URL.
     */
    private static UpgradeNote samlBaseUrl(Instance instance) {
        List<UpgradeNote.Affected> affected =
                getAffectedSamlIdps(
                        instance,
                        idp -> true,
                        idp -> "providers/" + idp.getId() + "/test");

        // instance.baseUrl is concatenated straight into the text. A null base URL would show as
        // the word null.
        return new UpgradeNote(
                        "saml-base-url",
                        V8_16_0,
                        "SAML responses addressed to the base URL",
                        "The recipient, destination and audience of a SAML response must be this service"
                                + " provider's address on the base URL, "
                                + instance.baseUrl
                                + ".",
                        "Log in through each SAML identity provider listed. If logins fail with KSSO-G9C6H7ZA9Z,"
                                + " configure the identity provider with the addresses on the base URL, or, if it"
                                + " must use another host name, add that base URL to additionalSamlBaseUrls on the"
                                + " Dark Features page.",
                        "dark-features",
                        affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK,
                        affected)
                .withLogCodes("KSSO-G9C6H7ZA9Z");
    }

    /**
     * Nothing is listed for this note. It becomes CHECK when any OIDC provider exists, or when a
     * SAML provider exists together with an HTTPS base URL. For example, only SAML providers and
     * an http base URL give NOT_APPLICABLE.
     */
    private static UpgradeNote browserBinding(Instance instance) {
        // OIDC logins are always bound to the browser that started them. SAML logins are bound when the
        // base URL uses HTTPS.
        boolean applies =
                instance.idps.stream()
                        .anyMatch(idp -> idp.isOidc() || (idp.isSaml() && instance.httpsBaseUrl));
        // Two log codes are attached, one for each check that the change text describes.
        return new UpgradeNote(
                        "browser-bound-logins",
                        V8_16_0,
                        "Logins finish in the browser that started them",
                        "A login started from "
                                + instance.productName
                                + " must be finished in the same browser and on the base URL's host name."
                                + " For SAML this applies when the base URL uses HTTPS. Safari 12 and older cannot"
                                + " finish such logins.",
                        "Check whether users reach "
                                + instance.productName
                                + " on other host names than the base URL, such as a short intranet name, and"
                                + " redirect those to the base URL. The checks can be turned off on the Dark"
                                + " Features page.",
                        "dark-features",
                        applies ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE,
                        Collections.emptyList())
                .withLogCodes("KSSO-RJKUDRKRBO", "KSSO-7QX4WN2MZD");
    }

    /**
     * Lists OIDC providers where MFA is both supported and required, and whose kind has an empty
     * getOidcLibRepresentation. Each is linked to its MFA page. Kinds that do have such a
     * representation are never listed.
     */
    private static UpgradeNote oidcRequireMfa(Instance instance) {
        List<UpgradeNote.Affected> affected =
                getAffectedOidcIdps(
                        instance,
                        idp -> idp.mfaSupported()
                                       && idp.mfaRequired()
                                       && OidcIdpConfiguration.getOidcLibRepresentation(idp.getKind()).isEmpty());

        // A null link target means the note gives no settings page key of its own. The affected
        // entries still carry their MFA links.
        return new UpgradeNote(
                        "oidc-require-mfa",
                        V8_16_0,
                        "Require MFA for OpenID Connect",
                        "With Require MFA on, the ID token's amr claim must contain the required values,"
                                + " \"mfa\" unless other values are configured.",
                        "Log in through each identity provider listed. If logins fail with KSSO-SC45AM95L3,"
                                + " make the identity provider send these values, or set 'Required amr values'"
                                + " on its Enforce MFA page.",
                        null,
                        affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES,
                        affected)
                .withLogCodes("KSSO-SC45AM95L3");
    }

    /**
     * Selects OIDC providers of the GITHUB kind that have MFA required. Unlike oidcRequireMfa, it
     * does not check mfaSupported.
     */
    private static UpgradeNote githubRequireMfa(Instance instance) {
        List<UpgradeNote.Affected> affected =
                getAffectedOidcIdps(
                        instance,
                        idp -> idp.getKind() == IdpConfiguration.Kind.GITHUB && idp.mfaRequired());

        // The status is APPLIES when any provider matches, even though the change text says logins
        // are not affected.
        return new UpgradeNote(
                "github-require-mfa",
                V8_16_0,
                "Require MFA for GitHub",
                "GitHub sign-in does not report how the user authenticated, so Require MFA is not"
                        + " supported for GitHub identity providers and is shown as off. Logins are not"
                        + " affected.",
                "Require two-factor authentication in your GitHub organization instead.",
                null,
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES,
                affected);
    }

    /**
     * Only the product name varies in this text. The number of proxies is not read from the
     * snapshot.
     */
    private static UpgradeNote proxyCount(Instance instance) {
        String change =
                "With \""
                        + instance.productName
                        + " is fronted by a proxy server\" on, the client IP used for IP restrictions is read"
                        + " from X-Forwarded-For according to a new setting: the number of proxy servers, 1"
                        + " by default.";

        // The status is CHECK whenever a preferred proxy header is configured, and NOT_APPLICABLE
        // otherwise. The list of affected items is always empty.
        return new UpgradeNote(
                "proxy-count",
                V8_16_0,
                "Number of proxy servers",
                change,
                "Count the proxy servers between users and "
                        + instance.productName
                        + ", including CDNs and load balancers, and set that number on the proxy page.",
                "proxy-rule",
                instance.behindProxy ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE,
                Collections.emptyList());
    }

    /**
     * The change text names the extra REST session endpoint only when the host is a JiraHostApp.
     */
    private static UpgradeNote traditionalLogin(Instance instance) {
        String change =
                "Prevent traditional login also covers REST password logins on every API version"
                        + (instance.jira ? ", including Jira's POST /rest/auth/1/session." : ".");

        // The action text also switches on the jira flag, so the change and action texts always
        // describe the same host.
        String action =
                (instance.jira ? "Search the access logs for POST /rest/auth/1/session. Integrations found"
                                         + " there"
                               : "Integrations that log in with a username and password")
                        + " need an API token or an account allowed to use traditional login.";

        // The status is CHECK when either form of traditional login prevention was on when the
        // snapshot was taken.
        return new UpgradeNote(
                "prevent-traditional-login",
                V8_16_0,
                "Prevent traditional login",
                change,
                action,
                "disableLogin",
                instance.traditionalLoginPrevented
                        ? UpgradeNote.Status.CHECK
                        : UpgradeNote.Status.NOT_APPLICABLE,
                Collections.emptyList());
    }

    /**
     * The status is CHECK only when the allowed list for header authentication is non-blank. It
     * does not look at whether header authentication itself is switched on.
     */
    private static UpgradeNote headerAuth(Instance instance) {
        // Nothing is listed. The usernameFromHeader key points the administrator at the page to
        // check.
        return new UpgradeNote(
                "header-authentication",
                V8_16_0,
                "HTTP header authentication",
                "HTTP header authentication always compares the address of the server connecting to "
                        + instance.productName
                        + " with the allowed list.",
                "Log in through the gateway, and check that the allowed list contains the gateway's own"
                        + " address.",
                "usernameFromHeader",
                instance.headerAuth ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE,
                Collections.emptyList());
    }

    /**
     * Covers SAML and OIDC providers alike, wherever a TLS fingerprint is set. SAML providers link
     * to their metadata page and all others link to their OIDC settings page. A null fingerprint
     * counts as blank.
     */
    private static UpgradeNote pinnedTls(Instance instance) {
        List<UpgradeNote.Affected> affected =
                instance.idps.stream()
                        .filter(idp -> StringUtils.isNotBlank(idp.getTlsFingerprint()))
                        .map(
                                idp ->
                                        new UpgradeNote.Affected(
                                                idp.getName(),
                                                "providers/"
                                                        + idp.getId()
                                                        + (idp.isSaml() ? "/metadata" : "/oidcsettings")))
                        .collect(Collectors.toList());

        // The status is CHECK when any provider pins a certificate, so a listed provider still
        // needs a refresh before anyone can tell whether it is affected.
        return new UpgradeNote(
                "pinned-tls-certificates",
                V8_16_0,
                "Pinned TLS certificates",
                "A TLS certificate pinned for an identity provider's metadata or discovery URL must be the"
                        + " server's own certificate, or one in the chain that issued it.",
                "Refresh the metadata or discovery of each identity provider listed. If the certificate is"
                        + " refused, pin the certificate the server presents.",
                null,
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK,
                affected);
    }

    /**
     * Added in 8.16.1. The link goes to the API tokens page when API tokens are on, and to the
     * resource servers page otherwise. That includes the case where neither is on, in which the
     * note is NOT_APPLICABLE anyway.
     */
    private static UpgradeNote apiRequestSessions(Instance instance) {
        return new UpgradeNote(
                "api-request-sessions",
                V8_16_1,
                "No sessions from API token and OAuth access token requests",
                "A request authenticated with an API token or an OAuth access token is logged in for"
                        + " that request only. "
                        + "Obredor SSO ends the session afterwards and no longer sets a remember-me cookie,"
                        + " so the session cookie from one request cannot stand in for the token on the"
                        + " next. This keeps the token's expiry, IP restriction and revocation in force"
                        + " for every request.",
                "Run the integrations that use API tokens or OAuth access tokens against a test"
                        + " environment. An integration that sends the token only on the first request"
                        + " and then relies on the session cookie, such as JSESSIONID, gets 401 or the"
                        + " login page on later requests; make it send the token on every request.",
                instance.apiTokens ? "api-tokens" : "resource-servers",
                !instance.apiTokens && !instance.resourceServers
                        ? UpgradeNote.Status.NOT_APPLICABLE
                        : UpgradeNote.Status.CHECK,
                Collections.emptyList());
    }

    /**
     * Uses the same link choice and the same status rule as apiRequestSessions. The two notes
     * therefore apply and stop applying together.
     */
    private static UpgradeNote apiResponseCodes(Instance instance) {
        return new UpgradeNote(
                "api-response-codes",
                V8_16_1,
                "HTTP status codes on API token and OAuth access token requests",
                "A request authenticated with an API token or an OAuth access token now gets the HTTP"
                        + " status code that "
                        + instance.productName
                        + " responds with. Before, "
                        + "Obredor SSO replaced the error statuses 400 Bad Request, 401 Unauthorized,"
                        + " 403 Forbidden and 404 Not Found with 200 OK, and dropped errors the"
                        + " product sent as error responses, so a failed request could look successful.",
                "Check integrations that use API tokens or OAuth access tokens. An integration that"
                        + " treats 200 as success but finds errors in the response body, or that works"
                        + " around a 200 for a missing page or a missing permission, now gets 4xx and"
                        + " 5xx statuses and must handle them as errors.",
                instance.apiTokens ? "api-tokens" : "resource-servers",
                !instance.apiTokens && !instance.resourceServers
                        ? UpgradeNote.Status.NOT_APPLICABLE
                        : UpgradeNote.Status.CHECK,
                Collections.emptyList());
    }

    /**
     * Lists providers whose lookup attribute is anything other than USERNAME, each linked to its
     * user lookup page. Those providers, together with the Kerberos directories, decide which of
     * the three outcomes below is chosen.
     */
    private static UpgradeNote usernameCollisionHardening(Instance instance) {
        // The identity providers that look up users by an attribute other than the username.
        List<UpgradeNote.Affected> affected =
                instance.idps.stream()
                        .filter(
                                idp ->
                                        idp.getUserLookupAttribute() != IdpConfiguration.UserLookupAttribute.USERNAME)
                        .map(
                                idp ->
                                        new UpgradeNote.Affected(
                                                idp.getName(), "providers/" + idp.getId() + "/user-lookup"))
                        .collect(Collectors.toList());
        // Users are looked up by another attribute through an identity provider or through Kerberos.
        boolean lookupFromAnotherAttribute = !affected.isEmpty() || !instance.kerberosUsernameAttributes.isEmpty();
        // Without any single sign-on there is nothing for the setting to refuse.
        boolean anySso = !instance.idps.isEmpty() || instance.kerberosEnabled;

        // The branches run in order. For example, with hardening on the note is NOT_APPLICABLE no
        // matter what else is set. With hardening off and one provider looking up by an attribute
        // other than USERNAME, it is APPLIES. With only username lookups and Kerberos enabled, it
        // is CHECK. With no providers and Kerberos off, it is NOT_APPLICABLE.
        UpgradeNote.Status status;
        String action;
        // This branch is checked first so that the note never asks for the setting to be turned on
        // while it is already on.
        if (instance.usernameCollisionHardeningEnabled) {
            status = UpgradeNote.Status.NOT_APPLICABLE;
            action = "Username collision hardening is on.";
        } else if (lookupFromAnotherAttribute) {
            // Here at least one of the two lookup sources is non-empty, which
            // lookupFromAnotherAttributeAction relies on.
            status = UpgradeNote.Status.APPLIES;
            action = lookupFromAnotherAttributeAction(!affected.isEmpty(), instance);
        } else {
            // With single sign-on but no lookups by another attribute, the note is a
            // recommendation rather than a requirement.
            status = anySso ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE;
            action =
                    "Obredor SSO found no lookup by email, SCIM external ID or LDAP attribute in your"
                            + " current configuration. With such a configuration the setting should not refuse"
                            + " any logins. Turning it on now costs nothing and protects the instance if a"
                            + " lookup like that is configured later. We recommend turning on Username"
                            + " collision hardening under Security on the Common tab. A refused login"
                            + " is logged with \"Refusing to resolve user\".";
        }

        // The affected list is passed in every branch. With hardening on, the note still lists the
        // providers while being NOT_APPLICABLE.
        return new UpgradeNote(
                "username-collision-hardening",
                V8_17_0,
                "Username collision hardening",
                "Obredor SSO has a new setting, Username collision hardening, which is off by default. "
                        + instance.productName
                        + " logs a user in as the account in the highest prioritized user directory that"
                        + " holds their username."
                        + " When Obredor SSO finds the username through another attribute, such as an email address,"
                        + " a SCIM external ID or an LDAP attribute, the username it finds can belong to a different account in"
                        + " a higher prioritized directory. Someone who can control which username that"
                        + " lookup returns could use this to log in as another user, such as an administrator."
                        + " They might do this by choosing their own username in a lower prioritized directory,"
                        + " through the identity provider that provisions it, or by editing the Active Directory"
                        + " attribute used as username."
                        + " With the setting on, such logins are refused.",
                action,
                "username-collision-hardening",
                status,
                affected);
    }

    /** What to do when the note applies, in the order the reasons are shown. */
    private static String lookupFromAnotherAttributeAction(
            boolean idpsAffected, Instance instance) {
        // Holds the reasons to show, in a fixed order: identity providers first, then Kerberos
        // directories.
        List<String> found = new ArrayList<>();
        // The flag comes from the caller's non-empty affected list and not from instance.idps. It
        // is true only when some provider looks up by another attribute.
        if (idpsAffected) {
            found.add("Identity providers that look up users by an attribute other than the username"
                              + " are listed below.");
        }
        // Adds the Kerberos sentence only when some directory uses a non-default attribute.
        if (!instance.kerberosUsernameAttributes.isEmpty()) {
            found.add(kerberosUsernameAttributeSentence(instance.kerberosUsernameAttributes));
        }

        // found always holds at least one sentence, because the caller enters this method only
        // when one of the two sources is non-empty. The appended text starts with a space, so
        // exactly one space separates it from the joined reasons.
        StringBuilder action = new StringBuilder(String.join(" ", found));
        action.append(" Open the setting and use Find duplicate overlapping users in user"
                + " directories to list users whose username also exists in a higher prioritized user"
                + " directory. These users will be refused single sign-on once the setting is on."
                + " Remove or rename the duplicates, or confirm that they should be refused,"
                + " then turn on Username collision hardening under Security on the Common tab. A"
                + " refused login is logged with \"Refusing to resolve user\". If users rely on logging"
                + " in as the same-named account in another user directory, you can leave the setting"
                + " off. In that case, verify that no user source lets users change the attribute used for"
                + " the lookup or their own username. That covers the identity providers,"
                + " the provisioning (SCIM) into lower prioritized user directories, and the user"
                + " directories themselves, including the Active Directory attribute used as username."
                + " Anyone who can change one of these values can choose which account they are logged in as.");

        // The result is the joined reasons followed by the fixed instructions.
        return action.toString();
    }

    /**
     * The map must not be empty. The caller only calls this when isEmpty is false. An empty map
     * would take the plural branch and produce an empty directory list.
     */
    private static String kerberosUsernameAttributeSentence(
            Map<String, String> usernameAttributes) {
        // A single directory gets a sentence of its own that names both the directory and its
        // attribute.
        if (usernameAttributes.size() == 1) {
            // With exactly one entry, the first entry from the iterator is the only one.
            Map.Entry<String, String> directory = usernameAttributes.entrySet().iterator().next();
            return "Kerberos is enabled, and the Active Directory user directory "
                    + directory.getKey()
                    + " uses "
                    + directory.getValue()
                    + " as its username attribute instead of sAMAccountName.";
        }
        // Several directories are joined in map order, for example directories A to mail and B to
        // uid give "A (mail), B (uid)".
        String directories =
                usernameAttributes.entrySet().stream()
                        .map(entry -> entry.getKey() + " (" + entry.getValue() + ")")
                        .collect(Collectors.joining(", "));
        // The plural sentence ends with the joined list and a full stop.
        return "Kerberos is enabled, and these Active Directory user directories use a username attribute"
                + " other than sAMAccountName: "
                + directories
                + ".";
    }

    /**
     * Lists SAML providers whose stored entity ID is null, empty or blank, each linked to its
     * metadata page. The status is APPLIES when any are found.
     */
    private static UpgradeNote samlMissingEntityId(Instance instance) {
        // SAML identity providers without a stored entity ID.
        List<UpgradeNote.Affected> affected =
                getAffectedSamlIdps(
                        instance,
                        idp -> StringUtils.isBlank(idp.getIdpEntityId()),
                        idp -> "providers/" + idp.getId() + "/metadata");

        // The note is added in 8.17.0, so update marks it only for sites last seen before that
        // release.
        return new UpgradeNote(
                "saml-missing-entity-id",
                V8_17_0,
                "Reimport metadata for SAML identity providers without a stored entity ID",
                "Obredor SSO checks that the issuer of a SAML response matches the identity"
                        + " provider's entity ID. Identity providers set up before 8.16.0 may have"
                        + " no stored entity ID until their metadata is imported again, and until"
                        + " then do not check the issuer. Such an identity provider accepts a"
                        + " response signed with its signing certificate whoever issued it,"
                        + " including another identity provider that uses the same certificate."
                        + " The scheduled metadata refresh stores the entity ID for identity"
                        + " providers with a metadata URL on HTTPS; the others need their metadata"
                        + " uploaded or pasted again.",
                "Update the metadata on the Metadata page of each identity provider listed in"
                        + " this note. Afterwards, verify that you can log in through the modified"
                        + " identity providers.",
                null,
                affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES,
                affected);
    }

    /**
     * Nothing is listed. Path rules here cover required login, forced login URLs and the REST
     * restriction to tokens, as of() derives them.
     */
    private static UpgradeNote requestPathHardening(Instance instance) {
        // Applies when traditional login is prevented or any path-based rule is configured.
        return new UpgradeNote(
                "request-path-hardening",
                V8_17_0,
                "Path checks follow how " + instance.productName + " routes requests",
                instance.productName
                        + " accepts many spellings of the same request path: it may ignore path parameters"
                        + " (;x=1), decode escaped characters, resolve dot segments, accept another letter"
                        + " case or an added file extension (.json), or serve a page under another path."
                        + " Obredor SSO now reads each request path the way "
                        + instance.productName
                        + " routes it, so every path-based check"
                        + " covers these edge cases too: Prevent traditional login, forced login (built-in"
                        + " and configured paths), paths excluded from \"Require login\" and the REST API"
                        + " restriction to API tokens.",
                "Integrations that call endpoints by the same paths as configured are not affected."
                        + " Some integrations may be affected if they reach a configured path through"
                        + " another spelling, such as /rest/api/latest/ for a restricted /rest/api/2/ path."
                        + " Users may also be affected if they open a page through another spelling, such"
                        + " as a link or bookmark to a forced login URL.",
                null,
                !instance.traditionalLoginPrevented && !instance.pathRules
                        ? UpgradeNote.Status.NOT_APPLICABLE
                        : UpgradeNote.Status.CHECK,
                Collections.emptyList());
    }

    /**
     * Keeps the providers for which isSaml is true, in collection order, and casts each to
     * SamlIdpConfiguration. This requires that every configuration reporting isSaml really is that
     * class, or the cast throws. filter selects the providers and path builds each link.
     */
    private static List<UpgradeNote.Affected> getAffectedSamlIdps(
            Instance instance,
            Predicate<SamlIdpConfiguration> filter,
            Function<SamlIdpConfiguration, String> path) {
        // The names in the Affected entries come from getName, so they appear exactly as
        // configured.
        return instance.idps.stream()
                .filter(IdpConfiguration::isSaml)
                .map(SamlIdpConfiguration.class::cast)
                .filter(filter)
                .map(idp -> new UpgradeNote.Affected(idp.getName(), path.apply(idp)))
                .collect(Collectors.toList());
    }

    /**
     * The OIDC counterpart of the SAML helper. It has the same cast precondition for providers
     * reporting isOidc, and it always links to the provider's MFA page because both OIDC notes
     * concern MFA.
     */
    private static List<UpgradeNote.Affected> getAffectedOidcIdps(
            Instance instance, Predicate<OidcIdpConfiguration> filter) {
        // Keeps the original provider order and leaves out every provider that is not OIDC before
        // the cast.
        return instance.idps.stream()
                .filter(IdpConfiguration::isOidc)
                .map(OidcIdpConfiguration.class::cast)
                .filter(filter)
                .map(idp -> new UpgradeNote.Affected(idp.getName(), "providers/" + idp.getId() + "/mfa"))
                .collect(Collectors.toList());
    }
}
