/*
 * Contract for counting expired flow continuation tokens and deleting them in batches of a given
 * size.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.continuation;

public interface FlowContinuationTokenCleanupRepository {

    int getExpiredTokensCount();

    int deleteExpiredTokens(int batchSize);
}
