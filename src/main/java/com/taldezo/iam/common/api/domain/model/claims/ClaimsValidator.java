package com.taldezo.iam.common.api.domain.model.claims;

import java.util.Map;

/**
 * Service to validate claims.
 */
public interface ClaimsValidator {

    /**
     * Verifies the claims in the passed context.
     *
     * @param claims
     *            a map to be verified. The key refers to the claim's name and the map value should be the corresponding value of the claim.
     * @return Returns ClaimsValidationResult.
     */
    ClaimsValidationResult validate(final Map<String, Object> claims);
}
