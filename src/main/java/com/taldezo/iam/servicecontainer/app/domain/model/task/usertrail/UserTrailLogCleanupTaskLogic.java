/*
 * Deletes user trail log entries older than a retention period in fixed-size batches, then logs
 * the counts and the average batch duration. executeInternal times the run and calls
 * deleteUserTrailLogs. That method counts the matching entries first, then deletes up to batchSize
 * at a time until a batch comes back short or a stop is requested, updating progress after each
 * batch. A database failure and an interruption both mark the task failed through
 * assureTaskFailsIncomplete. The result record returns the deleted count, expected count and
 * average batch time for logging.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.usertrail;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.usertrail.UserTrailLogRepository;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.google.common.base.Stopwatch;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Logic of the user trail log clean-up task.
 */
public final class UserTrailLogCleanupTaskLogic extends AbstractTask {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserTrailLogCleanupTaskLogic.class);

    private final UserTrailLogRepository repositoryToClean;
    private final Duration retainUserTrailLogPeriod;
    private final int batchSize;

    public UserTrailLogCleanupTaskLogic(UserTrailLogRepository repositoryToClean,
                                        Duration retainUserTrailLogPeriod, int batchSize) {
        this.repositoryToClean = repositoryToClean;
        this.retainUserTrailLogPeriod = retainUserTrailLogPeriod;
        this.batchSize = batchSize;
    }

    @Override
    protected void executeInternal() {
        Stopwatch timer = Stopwatch.createStarted();
        UserTrailLogCleanupResult cleanupResult = deleteUserTrailLogs();

        // A stop request may have ended the batch loop early, so the partial counts are logged and
        // the task is marked failed.
        if (checkShouldStop()) {
            LOG.info(String.format(
                            "Deleted %d of %d user trail log entries before being interrupted. %s",
                            cleanupResult.totalDeletedLogEntries(), cleanupResult.totalLogEntriesToDelete(),
                            averageBatchSummary(cleanupResult)
                    )
            );
            assureTaskFailsIncomplete();
            return;
        }

        timer.stop();
        long elapsed = timer.elapsed(TimeUnit.MILLISECONDS);
        LOG.info(String.format(
                "Deleted %d user trail log entries in %dms. %s",
                cleanupResult.totalDeletedLogEntries(), elapsed, averageBatchSummary(cleanupResult)
        ));
    }

    private String averageBatchSummary(UserTrailLogCleanupResult cleanupResult) {
        // The average is truncated to whole milliseconds.
        return String.format(
                "Average batch duration (%d log entries each): %dms", batchSize,
                cleanupResult.averageBatchDuration().toMillis()
        );
    }

    /**
     * Deletes outdated user trail logs in batches. Errors are logged and mark the task as failed.
     *
     * @return The result of the user trail log cleanup operation.
     */
    private UserTrailLogCleanupResult deleteUserTrailLogs() {
        int totalLogsToDelete = 0;
        int totalDeletedLogs = 0;
        int batchCounter = 0;
        Stopwatch batchTimer = null;
        setProgressPercentage(0);
        try {
            // Counted once up front; this number is only the denominator for progress and logging,
            // not a limit on deletion.
            totalLogsToDelete = repositoryToClean.countOlderThan(retainUserTrailLogPeriod);
            if (totalLogsToDelete == 0) {
                // Nothing is old enough, so progress jumps to 100 and no batch timer is started.
                setProgressPercentage(100);
                return UserTrailLogCleanupResult.noDeletions();
            }
            int deletedUserTrialLogsInBatch;
            batchTimer = Stopwatch.createStarted();
            // Shows the run has started before the first batch finishes.
            setProgressPercentage(1);
            // The loop continues while a batch comes back full. Example with batchSize 1000 and
            // 2500 old entries: batches delete 1000, 1000 and 500, and the short third batch ends
            // the loop. With exactly 2000 entries, a third batch deletes 0 and ends it.
            do {
                deletedUserTrialLogsInBatch = repositoryToClean.deleteOlderThan(retainUserTrailLogPeriod, batchSize);
                totalDeletedLogs += deletedUserTrialLogsInBatch;
                batchCounter++;
                updateTaskProgress(totalLogsToDelete, totalDeletedLogs);
            }
            while (fullBatchWasDeleted(deletedUserTrialLogsInBatch) && !checkShouldStop());

        } catch (FailureException e) {
            LOG.warn(LogTypes.DATABASE_ACCESS, String.format(
                    "Error deleting batch %d of user trail logs (not trying to delete more logs during this execution): %s",
                    batchCounter, e.getMessage()), e);
            // Force task to be reported as failure
            assureTaskFailsIncomplete();
            // batchTimer is still null if countOlderThan failed. Math.max keeps Duration.dividedBy
            // from receiving zero, which would throw. batchCounter counts completed batches, so
            // the logged number is the failed batch's zero-based index.
            Duration elapsed = Optional.ofNullable(batchTimer).map(Stopwatch::elapsed).orElse(Duration.ZERO);
            return new UserTrailLogCleanupResult(totalDeletedLogs, totalLogsToDelete,
                    elapsed.dividedBy(Math.max(1, batchCounter)));
        }
        setProgressPercentage(100);
        // batchTimer is set here, because the zero-count case returned before the loop.
        return new UserTrailLogCleanupResult(totalDeletedLogs, totalLogsToDelete,
                batchTimer.elapsed().dividedBy(Math.max(1, batchCounter)));
    }

    /**
     * Update the task progress (with step size of 1 percent) based on the given token counts.
     *
     * @param totalNumberOfTokensToDelete number of tokens which need to be deleted
     * @param totalDeletedTokens          number of tokens which already have been deleted
     */
    private void updateTaskProgress(int totalNumberOfTokensToDelete, int totalDeletedTokens) {
        // Integer arithmetic truncates: with 2500 entries to delete and 1000 deleted, progress is
        // 40.
        setProgressPercentage(100 * totalDeletedTokens / totalNumberOfTokensToDelete);
    }

    private boolean fullBatchWasDeleted(int deletedTokensInBatch) {
        // A batch is full only when exactly batchSize entries were deleted.
        return deletedTokensInBatch == batchSize;
    }

    private record UserTrailLogCleanupResult(int totalDeletedLogEntries, int totalLogEntriesToDelete,
                                            Duration averageBatchDuration) {
        /**
         * Zero counts and zero average, used when nothing needed deleting.
         */
        public static UserTrailLogCleanupResult noDeletions() {
            return new UserTrailLogCleanupResult(0, 0, Duration.ZERO);
        }
    }

}
