package com.taldezo.iam.oauth2.domain.model.claims;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

/**
 * Distributed claims to be added to JWT access token.
 */
@AllArgsConstructor
public class DistributedClaims {

    // 2 JWT claims prefixed by an underscore. Citing OpenID Connect spec...
    // These constants are preceded by an underscore "_" to avoid conflict with OpenID Connect
    // standard claim names or any additional claim names registered for use with OpenID Connect.

    public static final String DISTRIBUTED_CLAIM_SOURCES = "_claim_sources";
    /**
     * Maps each claim name to a reference key in DISTRIBUTED_CLAIM_SOURCES.
     */
    public static final String DISTRIBUTED_CLAIM_NAMES = "_claim_names";

    private final List<DistributedClaim> claims;

    public static DistributedClaims emptyDistributedClaims() {
        return new DistributedClaims(List.of());
    }

    /**
     * Returns a map from each claim name to the {@link DistributedClaim#getReference} of its distributed claim.
     *
     * @return a map of claim names to references.
     * @throws ViolationException if a claim name occurs more than once
     */
    public Map<String, String> getClaimNames() {
        Map<String, String> values = new HashMap<>();

        for (DistributedClaim distributedClaim : claims) {
            distributedClaim.getClaimNames().forEach(claim -> {
                // Checks across all claims and within a single claim; a name repeated anywhere
                // throws.
                if (values.put(claim, distributedClaim.getReference()) != null) {
                    throw new ViolationException("Duplicate claim name: " + quote(claim));
                }
            });
        }

        return values;
    }

    /**
     * Returns a map with key being the {@link DistributedClaim#getReference} and the value being
     * the {@link DistributedClaim#getUrl}.
     *
     * @return a map of distributed claim sources.
     */
    public Map<String, String> getClaimSources() {
        // toMap throws IllegalStateException on duplicate keys, which can happen only if the same
        // DistributedClaim instance is in the list twice.
        return claims.
                stream().
                collect(Collectors.toMap(DistributedClaim::getReference, DistributedClaim::getUrl));
    }

    /**
     * Creates a new instance of the distributed claims by combining the existing one with another distributed claims set.
     *
     * @param other the other distributed claims to combine with
     * @return a new instance of distributed claims.
     */
    public DistributedClaims combineWith(DistributedClaims other) {
        // first, use the full set but we must filter claims.
        List<DistributedClaim> combinedClaims = new ArrayList<>(other.claims);

        // cannot collect directly in a set, we get List<list<String>>
        Set<String> seenClaimNames = other.claims.
                stream().
                map(DistributedClaim::getClaimNames).
                flatMap(Collection::stream).
                collect(Collectors.toSet());

        // Claims from other take precedence. Names here are checked only against other, not
        // against each other. Example: this has {a, b} at u1 and other has {b} at u2; the result
        // is {b} at u2 plus {a} at u1.
        for (DistributedClaim claim : claims) {
            List<String> unseenClaimNames = claim.getClaimNames().
                    stream().
                    filter(Predicate.not(seenClaimNames::contains)).
                    toList();

            if (!unseenClaimNames.isEmpty()) {
                // A partially kept claim becomes a new instance, so its reference differs from the
                // one in this set.
                combinedClaims.add(new DistributedClaim(unseenClaimNames, claim.getUrl()));
            }
        }

        return new DistributedClaims(combinedClaims);
    }
}
