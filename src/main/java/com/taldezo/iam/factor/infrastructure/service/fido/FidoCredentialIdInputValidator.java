/*
 * Turns a raw FIDO credential ID string into a FidoCredentialId. When FidoCredentialId.isValid
 * rejects the string, it returns a logged bad-request JAX-RS Response instead, which callers can
 * return directly.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

import jakarta.ws.rs.core.Response;

public final class FidoCredentialIdInputValidator {

    public static Result<FidoCredentialId, Response> credentialIdOrErrorResponse(String credentialId) {
        if (FidoCredentialId.isValid(credentialId)) {
            return Result.result(FidoCredentialId.credentialId(credentialId));
        } else {
            return Result.failure(ErrorResponse.badRequest().log("Invalid format of FIDO credential ID").build().toResponse());
        }
    }

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private FidoCredentialIdInputValidator() {
        throw new AssertionError();
    }
}
