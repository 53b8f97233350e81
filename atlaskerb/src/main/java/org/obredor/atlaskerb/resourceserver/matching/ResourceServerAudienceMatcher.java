/*
 * Picks the OAuth resource server whose configuration matches a token's audiences. Each candidate
 * pairs a server with the audiences to test against it. A first pass looks for a candidate whose
 * custom audience claim value equals one of its audiences. Only if none matches does a second pass
 * compare the audiences with client ids. Within a pass the first matching candidate in list order
 * wins.
 */
package org.obredor.atlaskerb.resourceserver.matching;

import io.vavr.collection.List;
import io.vavr.collection.Set;
import io.vavr.control.Option;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;

public final class ResourceServerAudienceMatcher {

    private ResourceServerAudienceMatcher() {
    }

    /**
     * Example: candidate A has custom claim "api" and client id "x", candidate B has client id
     * "api", and both have audiences {"api"}. The custom-claim pass picks A even when B is listed
     * first. An empty candidate list gives none.
     */
    public static Option<OAuthResourceServer> findMatchingResourceServer(List<Candidate> candidates) {
        return candidates.find(ResourceServerAudienceMatcher::customAudClaimExactlyMatching)
            .orElse(candidates.find(ResourceServerAudienceMatcher::clientIdExactlyMatching))
            .map(Candidate::oAuthResourceServer);
    }

    private static boolean customAudClaimExactlyMatching(Candidate candidate) {
        return ensureNonEmpty(candidate.oAuthResourceServer, candidate.audiences)
            .exists(aud -> aud.equals(candidate.oAuthResourceServer.getCustomAudienceClaimValue()));
    }

    private static boolean clientIdExactlyMatching(Candidate candidate) {
        return ensureNonEmpty(candidate.oAuthResourceServer, candidate.audiences)
            .exists(aud -> aud.equals(candidate.oAuthResourceServer.getClientId()));
    }

    /**
     * Drops blank audiences. It drops all of them when the server's client id is blank, so a
     * server without a client id never matches, not even through its custom claim.
     */
    private static Set<String> ensureNonEmpty(OAuthResourceServer resourceServer, Set<String> audiences) {
        return audiences.filter(StringUtils::isNotBlank)
            .filter(ignored -> StringUtils.isNotBlank(resourceServer.getClientId()));
    }

    public static final class Candidate {
        public final OAuthResourceServer oAuthResourceServer;
        public final Set<String> audiences;

        private Candidate(OAuthResourceServer oAuthResourceServer, Set<String> audiences) {
            this.oAuthResourceServer = Objects.requireNonNull(oAuthResourceServer, "Resource server is null");
            this.audiences = Objects.requireNonNull(audiences, "Audiences is null");
        }

        public static Candidate from(OAuthResourceServer oAuthResourceServer, Set<String> audiences) {
            return new Candidate(oAuthResourceServer, audiences);
        }

        public Set<String> audiences() {
            return audiences;
        }

        public OAuthResourceServer oAuthResourceServer() {
            return oAuthResourceServer;
        }
    }

}
