/*
 * Keeps users' API tokens in the host's plugin settings (one JSON list, each token with its
 * number, owner, name, the SHA-256 hash of its value and its times) and applies who may have one
 * and for how long. A token's value is random, returned once when it is made, and never stored.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.bitbucket.server.ReadOnlyModeService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApiTokenService {

    private static final Logger log = LoggerFactory.getLogger(ApiTokenService.class);
    private static final String TOKENS = "apiTokens";
    private static final String NEXT_ID = "apiTokensNextId";
    /** The form fields createAndPersistToken reads: the token's name and its lifetime in days. */
    public static final String NAME_PARAMETER = "tokenName";
    public static final String DURATION_PARAMETER = "tokenDuration";

    private final PluginSettings settings;
    private final ReadOnlyModeService readOnlyModeService;
    private final UserManager userManager;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    private final SecureRandom random = new SecureRandom();

    @Inject
    public ApiTokenService(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                           @ComponentImport ReadOnlyModeService readOnlyModeService,
                           @ComponentImport UserManager userManager,
                           KerbConfManager kerbConfManager,
                           HostAppFactory hostAppFactory) {
        this.settings = pluginSettingsFactory.createGlobalSettings();
        this.readOnlyModeService = readOnlyModeService;
        this.userManager = userManager;
        this.kerbConfManager = kerbConfManager;
        this.hostApp = hostAppFactory.getInstance();
    }

    public boolean isProductInReadOnlyMode() {
        return readOnlyModeService.isReadOnly();
    }

    public boolean isExpired(ApiTokenEntity token) {
        return token.getExpires() <= System.currentTimeMillis();
    }

    /**
     * Makes a token for the logged-in user from the form's name and lifetime (days), keeps it and
     * returns its value; none when tokens are off, the user may not have one, the name is blank or
     * the lifetime is not one the user may choose.
     */
    public synchronized Option<String> createAndPersistToken(HttpServletRequestFacade req) {
        Option<String> username = UserManagerUtils.extractUsername(userManager.getRemoteUser(req));
        String alias = StringUtils.trim(req.getParameter(NAME_PARAMETER));
        long days = NumberUtils.toLong(req.getParameter(DURATION_PARAMETER), 0);
        if (username.isEmpty() || !kerbConfManager.isApiTokensEnabled() || StringUtils.isEmpty(alias) || days <= 0
                || TimeUnit.DAYS.toMillis(days) > maximumTimeRestriction(username.get())) {
            log.info("Refused to make an API token for {}", username.getOrElse(UserManagerUtils.ANONYMOUS));
            return Option.none();
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        int id = NumberUtils.toInt(get(NEXT_ID), 1);
        long now = System.currentTimeMillis();
        List<ApiTokenEntity> tokens = loadTokens();
        tokens.add(new ApiTokenEntity(id, username.get(), alias, DigestUtils.sha256Hex(token), now, now + TimeUnit.DAYS.toMillis(days)));
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings(NEXT_ID), String.valueOf(id + 1));
        saveTokens(tokens);
        log.info("Made API token {} for {}", id, username.get());
        return Option.of(token);
    }

    /** The longest lifetime (ms) the user may give a token under the current permission; 0 when none. */
    private long maximumTimeRestriction(String username) {
        switch (kerbConfManager.getApiTokenUserPermission()) {
            case ALL_USERS:
                return kerbConfManager.getApiTokensUserMaxTimeRestriction();
            case USER_GROUPS:
                return userGroupMaximumTimeRestriction(username);
            default:
                return 0;
        }
    }

    /** The longest lifetime (ms) any of the user's groups allows; 0, no token, when none of them is configured. */
    public long userGroupMaximumTimeRestriction(String username) {
        long maximum = 0;
        for (Map.Entry<String, Long> restriction : kerbConfManager.getApiTokenGroupMaxTimeRestrictions().entrySet()) {
            if (restriction.getValue() > maximum && hostApp.isUserInGroup(username, restriction.getKey())) {
                maximum = restriction.getValue();
            }
        }
        return maximum;
    }

    /** The token is one of the user's own, unexpired, while API tokens are on. */
    public boolean isValidToken(String username, String token) {
        String hashedToken = DigestUtils.sha256Hex(token);
        return kerbConfManager.isApiTokensEnabled() && findTokensByUsername(username).stream()
                .anyMatch(t -> !isExpired(t) && t.getHashedToken().equals(hashedToken));
    }

    public synchronized List<ApiTokenEntity> findTokensByUsername(String username) {
        return loadTokens().stream().filter(t -> t.getUsername().equalsIgnoreCase(username)).collect(Collectors.toList());
    }

    /** Null when there is no such token. */
    public synchronized ApiTokenEntity findTokenById(String tokenId) {
        int id = NumberUtils.toInt(tokenId, -1);
        return loadTokens().stream().filter(t -> t.getId() == id).findFirst().orElse(null);
    }

    /** Null when there is no such token or it is someone else's. */
    public synchronized ApiTokenEntity findTokenByIdAndUsername(String tokenId, String username) {
        ApiTokenEntity token = findTokenById(tokenId);
        return token != null && token.getUsername().equalsIgnoreCase(username) ? token : null;
    }

    /** A null token, or one already gone, is left alone. */
    public synchronized void delete(ApiTokenEntity token) {
        if (token != null) {
            List<ApiTokenEntity> tokens = loadTokens();
            if (tokens.removeIf(t -> t.getId() == token.getId())) {
                saveTokens(tokens);
                log.info("Deleted API token {} of {}", token.getId(), token.getUsername());
            }
        }
    }

    private String get(String key) {
        Object value = settings.get(PluginKey.wrapKeyWithPrefixForPluginSettings(key));
        return value == null ? null : value.toString();
    }

    private List<ApiTokenEntity> loadTokens() {
        List<ApiTokenEntity> tokens = new ArrayList<>();
        JSONArray stored = new JSONArray(StringUtils.defaultIfBlank(get(TOKENS), "[]"));
        for (int i = 0; i < stored.length(); i++) {
            JSONObject t = stored.getJSONObject(i);
            tokens.add(new ApiTokenEntity(t.getInt("id"), t.getString("username"), t.getString("alias"),
                    t.getString("hashedToken"), t.getLong("created"), t.getLong("expires")));
        }
        return tokens;
    }

    private void saveTokens(List<ApiTokenEntity> tokens) {
        JSONArray stored = new JSONArray();
        for (ApiTokenEntity t : tokens) {
            stored.put(new JSONObject().put("id", t.getId()).put("username", t.getUsername()).put("alias", t.getAlias())
                    .put("hashedToken", t.getHashedToken()).put("created", t.getCreated()).put("expires", t.getExpires()));
        }
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings(TOKENS), stored.toString());
    }
}
