/*
 * Contract for creating challenges, either randomly or derived from approval data.
 */
package com.taldezo.iam.factor.domain.model.fido;

import lombok.NonNull;

public interface FidoChallengeGenerator {
    FidoChallenge generateRandom();

    FidoChallenge generateFromData(@NonNull final FidoApprovalData approvalData);
}
