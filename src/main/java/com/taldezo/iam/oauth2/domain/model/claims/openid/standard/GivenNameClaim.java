package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import com.taldezo.iam.common.domain.model.claims.StringClaim;

/**
 * OpenID connect standard claim
 * <pre>
 *     given_name
 * </pre>
 */
public final class GivenNameClaim extends StringClaim {

    public static final String GIVEN_NAME_CLAIM_NAME = "given_name";

    /**
     * Creates a given name claim.
     *
     * @param givenName the given name. Claim name is {@value GIVEN_NAME_CLAIM_NAME}
     */
    public GivenNameClaim(String givenName) {
        // The value is stored as given. Blank values are filtered by the extractor, not here.
        super(GIVEN_NAME_CLAIM_NAME, givenName);
    }
}
