/*
 * Checks a bearer JWT for the OAuth resource servers: its audiences pick the enabled server (by
 * its custom audience claim value first, then its client id), and the token must be signed by a
 * key that server publishes (JWKS), come from its issuer and not have expired. The user is the
 * token's preferred_username, else its subject. Key sets are fetched and cached per JWKS URL.
 */
package org.obredor.atlaskerb.resourceserver.login;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import io.vavr.collection.HashSet;
import io.vavr.collection.List;
import io.vavr.control.Try;

import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.obredor.atlaskerb.resourceserver.matching.ResourceServerAudienceMatcher;
import org.obredor.atlaskerb.utils.ErrorUtils;

public class ResourceServerTokenValidator {

    private static final Set<JWSAlgorithm> ALGORITHMS = Set.of(JWSAlgorithm.RS256, JWSAlgorithm.RS384, JWSAlgorithm.RS512,
            JWSAlgorithm.ES256, JWSAlgorithm.ES384, JWSAlgorithm.ES512, JWSAlgorithm.PS256);

    private final Map<String, JWKSource<SecurityContext>> keySources = new ConcurrentHashMap<>();

    /** The username the token names, or a failure saying why the token does not check out. */
    public Try<String> validate(String token, java.util.Collection<OAuthResourceServer> servers) {
        return Try.of(() -> SignedJWT.parse(token))
                .flatMapTry(jwt -> {
                    List<ResourceServerAudienceMatcher.Candidate> candidates = List.ofAll(servers)
                            .filter(OAuthResourceServer::isEnabled)
                            .map(server -> ResourceServerAudienceMatcher.Candidate.from(server,
                                    HashSet.ofAll(Try.of(() -> jwt.getJWTClaimsSet().getAudience()).getOrElse(java.util.List.of()))));
                    OAuthResourceServer server = ResourceServerAudienceMatcher.findMatchingResourceServer(candidates)
                            .getOrElseThrow(() -> new ErrorUtils.KssoException("No resource server has the token's audience"));
                    return Try.of(() -> processor(server).process(jwt, null));
                })
                .mapTry(claims -> StringUtils.defaultIfBlank(claims.getStringClaim("preferred_username"), claims.getSubject()))
                .filter(StringUtils::isNotBlank, () -> new ErrorUtils.KssoException("The token names no user"));
    }

    private DefaultJWTProcessor<SecurityContext> processor(OAuthResourceServer server) throws Exception {
        JWKSource<SecurityContext> keys = keySources.computeIfAbsent(server.getJwksUrl(),
                url -> JWKSourceBuilder.create(Try.of(() -> new URL(url)).get()).build());
        DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
        processor.setJWSKeySelector(new JWSVerificationKeySelector<>(ALGORITHMS, keys));
        processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(
                new JWTClaimsSet.Builder().issuer(server.getIssuer()).build(), Set.of("exp")));
        return processor;
    }
}
