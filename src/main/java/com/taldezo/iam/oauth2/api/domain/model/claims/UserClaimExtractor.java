package com.taldezo.iam.oauth2.api.domain.model.claims;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.util.Optional;

/**
 * Extracts a single OAuth 2.0 claim for a user.
 */
public interface UserClaimExtractor<C extends Claim<?>> {

	/**
	 * An empty result means no claim is produced for this user and token.
	 */
	Optional<C> extract(PersistentUser user, OAuth2TokenClaimData tokenClaimData);

	/**
	 * Returns the claim name, or empty if none is configured.
	 */
	default Optional<String> claimName() {
		// Extractors without a configured name keep this default.
		return Optional.empty();
	}

}
