package com.taldezo.iam.servicecontainer.app.domain.model.task.token;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.google.common.base.Stopwatch;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;

/**
 * Batch job to delete expired tokens.
 * <p>
 * Tokens are deleted in batches of {@code batchSize}.
 */
public abstract class AbstractTokenCleanupTask extends AbstractTask {

    private static final ELogger LOG = ELoggerFactory.getLogger(AbstractTokenCleanupTask.class);

    /**
     * Number of tokens to remove in a single batch.
     */
    private final int batchSize;

    @Override
    protected void executeInternal() {
        // Set task completion to 1% initially since we cannot get the real value without counting tokens
        setProgressPercentage(1);
        // The count is taken once, before any deletion, and only scales progress. Deletion does
        // not stop at this number: the loop below ends on a short batch, so tokens expiring during
        // the run may still be removed.
        int totalExpiredTokens = getExpiredTokensCount();
        setProgressPercentage(5);
        TokenCleanupResult deletedTokensResult = cleanupTokens(totalExpiredTokens);
        setProgressPercentage(100);
        taskFinished(deletedTokensResult);
    }

    /**
     * Repeatedly delete up to {@code batchSize} expired tokens until none are left.
     * <p>
     * This method returns after a batch with fewer than {@code batchSize} tokens has been deleted (indicating that no more expired tokens exist),
     * when the task is asked to stop or when deleting a batch fails.
     *
     * @param totalNumberOfTokensToDelete Total number to tokens to delete.
     * @return tokens cleanup result.
     */
    private TokenCleanupResult cleanupTokens(int totalNumberOfTokensToDelete) {
        // With a zero count, nothing is deleted, even if tokens expired after the count was taken.
        // This also keeps the progress division below from dividing by zero.
        if (totalNumberOfTokensToDelete == 0) {
            return new TokenCleanupResult(0, Duration.ZERO);
        }
        int totalDeletedTokens = 0;
        int totalBatches = 0;
        int deletedTokensDuringCurrentBatch;
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            // A batch of exactly batchSize always triggers one more call, which may delete zero
            // tokens.
            do {
                deletedTokensDuringCurrentBatch = deleteExpiredTokens();
                totalDeletedTokens += deletedTokensDuringCurrentBatch;
                totalBatches++;
                setProgressDuringTokenDeletion(totalNumberOfTokensToDelete, totalDeletedTokens);
            } while (deletedTokensDuringCurrentBatch == batchSize && !checkShouldStop());
        } catch (FailureException e) {
            LOG.warn(LogTypes.DATABASE_ACCESS, "Error deleting a batch of tokens (not trying to delete more tokens during this execution): " + e.getMessage(), e);
        }
        // Average time per batch, e.g. 3 batches in 900 ms give 300 ms. If the first batch throws,
        // totalBatches is 0, and max(1, ...) avoids a division by zero.
        return new TokenCleanupResult(totalDeletedTokens, stopwatch.elapsed().dividedBy(Math.max(1, totalBatches)));
    }

    /**
     * Maps progress into 5..100, e.g. 50 of 200 deleted gives (int) 23.75 + 5 = 28.
     */
    private void setProgressDuringTokenDeletion(int totalNumberOfTokensToDelete, int totalDeletedTokens) {
        // Set task completion to the last 95% (for this case where the above initial 5% have already been set)
        setProgressPercentage((int) (95.0 * totalDeletedTokens / totalNumberOfTokensToDelete) + 5);
    }

    protected abstract int getExpiredTokensCount();

    protected abstract int deleteExpiredTokens();

    protected abstract void taskFinished(TokenCleanupResult tokenCleanupResult);

    @SuppressFBWarnings(justification = "generated code")
    protected AbstractTokenCleanupTask(int batchSize) {
        this.batchSize = batchSize;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected int getBatchSize() {
        return batchSize;
    }

    protected record TokenCleanupResult(
            int totalDeletedTokens,
            Duration averageBatchDuration
    ) {}
}
