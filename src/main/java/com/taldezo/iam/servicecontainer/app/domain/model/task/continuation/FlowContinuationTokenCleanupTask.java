/*
 * Connects flow continuation token storage to AbstractTokenCleanupTask. The count and batch-delete
 * hooks forward to the repository, and the batch size given at construction is passed on to every
 * delete. Once the base class hands over a TokenCleanupResult in taskFinished, a summary of the
 * whole run is logged.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.continuation;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.servicecontainer.app.domain.model.task.token.AbstractTokenCleanupTask;

import lombok.Builder;

public final class FlowContinuationTokenCleanupTask extends AbstractTokenCleanupTask {

    private static final ELogger LOG = ELoggerFactory.getLogger(FlowContinuationTokenCleanupTask.class);

    private final FlowContinuationTokenCleanupRepository repository;

    @Builder
    public FlowContinuationTokenCleanupTask(int batchSize, FlowContinuationTokenCleanupRepository repository) {
        super(batchSize);
        this.repository = repository;
    }

    @Override
    protected int getExpiredTokensCount() {
        return repository.getExpiredTokensCount();
    }

    @Override
    protected int deleteExpiredTokens() {
        // Each call asks the repository to delete one batch, sized by the value given to the
        // constructor, and returns the repository's count.
        return repository.deleteExpiredTokens(getBatchSize());
    }

    @Override
    protected void taskFinished(AbstractTokenCleanupTask.TokenCleanupResult result) {
        // The size in the message is the configured batch size, not a measured count, so the last
        // batch may have held fewer tokens.
        LOG.info(
                String.format(
                        "Removed %d expired flow continuation tokens. Average batch duration (%d tokens each): %dms",
                        result.totalDeletedTokens(),
                        getBatchSize(),
                        result.averageBatchDuration().toMillis()) );
    }
}
