/*
 * Pairs one challenge label with the user's answer to it.
 */
package com.taldezo.iam.flow.shared.domain.model.matrix;

import lombok.NonNull;
import lombok.Value;

/**
 * A challenge response.
 */
@Value
public class MatrixChallengeResponse {

    @NonNull
    String challenge;

    @NonNull
    String response;
}
