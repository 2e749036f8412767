package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import com.taldezo.iam.common.domain.model.claims.StringClaim;

/**
 * OpenID connect standard claim
 * <pre>
 *     family_name
 * </pre>
 */
public final class FamilyNameClaim extends StringClaim {

    public static final String FAMILY_NAME_CLAIM_NAME = "family_name";

    /**
     * Creates a family name claim.
     *
     * @param familyName the family name. Claim name is {@value FAMILY_NAME_CLAIM_NAME}
     */
    public FamilyNameClaim(String familyName) {
        // The value is stored as given. Blank values are filtered by the extractor, not here.
        super(FAMILY_NAME_CLAIM_NAME, familyName);
    }
}
