/*
 * Checked exception that carries a ready AuthorizationErrorResult, thrown by the response mode and
 * type checks to stop validation at the first failure. The error result is read back with
 * getErrorResult.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.oauth2.domain.model.AuthorizationErrorResult;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

final class OAuth2AuthorizationRequestValidationException extends Exception {

    private final AuthorizationErrorResult errorResult;

    @SuppressFBWarnings(justification = "generated code")
    public OAuth2AuthorizationRequestValidationException(AuthorizationErrorResult errorResult) {
        this.errorResult = errorResult;
    }

    @SuppressFBWarnings(justification = "generated code")
    public AuthorizationErrorResult getErrorResult() {
        return errorResult;
    }
}
