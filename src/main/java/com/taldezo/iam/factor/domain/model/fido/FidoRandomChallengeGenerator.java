/*
 * Produces FIDO challenges from an injected nonce generator, either as the raw nonce bytes or as a
 * SHA-512 digest that ties approval data to a fresh nonce. In the second form the nonce is
 * returned along with the digest.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;
import com.taldezo.iam.security.util.crypto.nonce.NonceGenerator;
import com.google.common.hash.Hashing;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.NonNull;

public final class FidoRandomChallengeGenerator implements FidoChallengeGenerator {

    @NonNull
    private final NonceGenerator nonceGenerator;

    @Inject
    public FidoRandomChallengeGenerator(@NonNull NonceGenerator nonceGenerator) {
        this.nonceGenerator = nonceGenerator;
    }

    @Override
    public FidoChallenge generateRandom() {
        return FidoChallenge.challenge(nonceGenerator.generateNonce());
    }

    @Override
    public FidoChallenge generateFromData(@NonNull FidoApprovalData fidoApprovalData) {

        // a fresh nonce makes the challenge unique even for identical approval data
        String nonce = ByteSequence.byteSequence(nonceGenerator.generateNonce()).base64Url();
        String message = fidoApprovalData.getApprovalDataAsJson();

        // The hash input is the approval JSON followed directly by the base64url nonce, encoded as
        // UTF-8; the 64-byte digest becomes the challenge, and the nonce is returned with it
        // because the digest cannot be recomputed from the approval data without it.
        return FidoChallenge.challenge(Hashing.sha512().hashString(message + nonce, StandardCharsets.UTF_8).asBytes(),
                                       Optional.of(nonce));
    }
}
