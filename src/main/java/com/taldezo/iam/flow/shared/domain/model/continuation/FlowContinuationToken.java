/*
 * Wraps a flow continuation token, creates fresh random 100-character alphanumeric tokens and
 * derives their SHA-512 hash from the UTF-8 bytes.
 */
package com.taldezo.iam.flow.shared.domain.model.continuation;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

import java.nio.charset.StandardCharsets;

public record FlowContinuationToken(String token) {
    public static FlowContinuationToken createRandomFlowContinuationToken() {
        return new FlowContinuationToken(AlphanumericRandomStringGenerator.generateAlphanumericRandomString(100));
    }

    public FlowContinuationTokenHash hash() {
        // The same token text always yields the same hash, so a presented token can be matched by
        // hashing it again.
        return new FlowContinuationTokenHash(ByteSequence.byteSequence(token.getBytes(StandardCharsets.UTF_8)).sha512());
    }
}
