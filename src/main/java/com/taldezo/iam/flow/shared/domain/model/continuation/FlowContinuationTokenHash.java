/*
 * Holds a token hash as a flow attribute scoped to a single flow. The hash converts to base64url
 * text and to a one-entry map under "tokenHash". mapify writes that text and demapify decodes it
 * back, so the two round-trip.
 */
package com.taldezo.iam.flow.shared.domain.model.continuation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;

public record FlowContinuationTokenHash(ByteSequence tokenHash) implements SingleFlowScopedFlowAttribute<FlowContinuationTokenHash> {
    private static final String TOKEN_HASH_KEY = "tokenHash";

    /**
     * Fails with a FailureException naming the input when the text is not valid base64url.
     */
    public static FlowContinuationTokenHash fromBase64Url(String encodedHash) {
        return new FlowContinuationTokenHash(
                ByteSequence.fromBase64Url(encodedHash)
                        .orElseThrow(() -> new FailureException("cannot decode hash: " + encodedHash)));
    }

    public static FlowContinuationTokenHash demapify(MapifiedValues values) {
        return fromBase64Url(values.get(TOKEN_HASH_KEY));
    }

    public String base64Url() {
        return tokenHash.base64Url();
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(TOKEN_HASH_KEY, tokenHash.base64Url())
                .build();
    }

    @Override
    public FlowContinuationTokenHash mergeWith(FlowContinuationTokenHash newAttribute) {
        // Merging keeps only the newer hash, replacing the earlier one.
        return newAttribute;
    }
}
