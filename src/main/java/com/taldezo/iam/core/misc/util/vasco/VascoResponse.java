/*
 * Immutable result of a Vasco library check: validity, the library return code and its error
 * message, exposed through Lombok getters.
 */
package com.taldezo.iam.core.misc.util.vasco;

import lombok.Getter;

/**
 * The result of a signature or response check by the Vasco library: whether it is valid, and the
 * library's return code and last error.
 */
@Getter
public class VascoResponse {

    private final boolean valid;
    private final int returnCode;
    private final String errorMessage;

    public VascoResponse(boolean valid, int returnCode, String errorMessage) {
        this.valid = valid;
        this.returnCode = returnCode;
        this.errorMessage = errorMessage;
    }
}
