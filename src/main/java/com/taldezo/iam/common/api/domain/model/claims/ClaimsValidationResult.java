package com.taldezo.iam.common.api.domain.model.claims;

import java.util.Set;

/**
 * Result of a claims validation.
 */
public interface ClaimsValidationResult {

    /**
     *
     * @return Returns true if user claims are valid, false otherwise.
     */
    boolean isValid();

    /**
     *
     * @return Returns a set of invalid claims. In case of a verification failure, information about the invalid claims should be provided.
     */
    Set<InvalidClaim> invalidClaims();

}
