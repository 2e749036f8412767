/*
 * Immutable pair of token and session counts, created through the builder or started from zero().
 */
package com.taldezo.iam.oauth2.domain.model.session;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;
import lombok.Value;

@Builder
@Value
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OperationStatistics {
    int tokenCount;
    int sessionCount;

    public static OperationStatistics zero() {
        return new OperationStatistics(0, 0);
    }
}
