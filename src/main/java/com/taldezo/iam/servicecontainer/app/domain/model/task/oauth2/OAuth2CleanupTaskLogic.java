/*
 * Runs one pass of OAuth2 housekeeping against a single cutoff instant. It counts expired tokens,
 * optionally expired pushed authorization requests and accepted client assertions, and orphaned
 * sessions. It then deletes each kind in batches, in that fixed order. The counts are turned into
 * a total batch count so that the progress percentage advances one step per deleted batch. A stop
 * request is checked after each batch and between kinds. A FailureException ends only the kind
 * being deleted, and later kinds still run.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.oauth2;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.oauth2.domain.service.repositor.BatchedOrphanedSessionsProvider;
import com.taldezo.iam.oauth2.domain.service.repository.OAuth2CleanupRepository;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.math.IntMath;

import lombok.RequiredArgsConstructor;

import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;

public class OAuth2CleanupTaskLogic extends AbstractTask {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2CleanupTaskLogic.class);

    private final OAuth2CleanupTaskSettings settings;
    private final OAuth2CleanupRepository cleanupRepository;
    private final int batchSize;
    /**
     * Supplies the cutoff instant; the second constructor lets a fixed clock be injected.
     */
    private final TimeProvider timeProvider;

    /**
     * Progress state, reset at the start of each executeInternal run and advanced after each batch
     * across all entry kinds.
     */
    private int totalNumberOfBatchesToDelete;
    private int numberOfBatchesAlreadyDeleted;

    public OAuth2CleanupTaskLogic(
            OAuth2CleanupRepository cleanupRepository,
            int batchSize,
            OAuth2CleanupTaskSettings settings) {
        this(settings, cleanupRepository, batchSize, new RealTimeProvider());
    }

    @VisibleForTesting
    public OAuth2CleanupTaskLogic(
            OAuth2CleanupTaskSettings settings,
            OAuth2CleanupRepository cleanupRepository,
            int batchSize,
            TimeProvider timeProvider) {
        this.settings = settings;
        this.cleanupRepository = cleanupRepository;
        this.batchSize = batchSize;
        this.timeProvider = timeProvider;
    }

    protected void executeInternal() {
        setProgressPercentage(0);

        // One instant is captured and shared by every count and delete call, so counting and
        // deleting use the same cutoff.
        Instant instant = timeProvider.getCurrentInstant();
        int numberOfTokensToDelete = cleanupRepository.getNumberOfTokensToDelete(instant).totalCount();
        // A disabled category counts as zero, which both skips its deletion below and keeps it out
        // of the progress total.
        int numberOfRequestsToDelete =
                settings.cleanupPushedAuthorizationRequests()
                        ? cleanupRepository.getNumberOfPushedAuthorizationRequestsToDelete(instant)
                        : 0;
        int numberOfAssertionsToDelete =
                settings.cleanupAcceptedClientAssertions()
                        ? cleanupRepository.getNumberOfAcceptedClientAssertionsToDelete(instant)
                        : 0;
        // The same provider instance supplies the session total here and is passed to every
        // session batch call below.
        BatchedOrphanedSessionsProvider sessionIdProvier = new BatchedOrphanedSessionsProvider(cleanupRepository, batchSize);
        int numberOfSessionsToDelete = sessionIdProvier.getTotalNumberOfSessionsToDelete();

        // Example with batchSize 100: 250 tokens give 3 batches and 40 assertions give 1, with no
        // requests or sessions, so the total is 4 and each batch adds 25 percent.
        initializeBatchDeletionProgress(
                numberOfBatches(numberOfTokensToDelete)
                        + numberOfBatches(numberOfRequestsToDelete)
                        + numberOfBatches(numberOfAssertionsToDelete)
                        + numberOfBatches(numberOfSessionsToDelete)
        );

        // Kinds with nothing to delete are skipped entirely, because the do-while loop in
        // cleanupInBatches always makes at least one delete call.
        if (numberOfTokensToDelete > 0) {
            cleanupInBatches(OAuth2EntryType.TOKENS,
                    () -> cleanupRepository.removeExpiredTokensBatch(batchSize, instant));
            // Returning here stops the next kind from starting, and the final 100 percent is then
            // never set.
            if (checkShouldStop())
                return;
        }

        if (numberOfRequestsToDelete > 0) {
            cleanupInBatches(OAuth2EntryType.PAR_REQUESTS,
                    () -> cleanupRepository.removeExpiredPushedAuthorizationRequestsBatch(batchSize, instant));
            if (checkShouldStop())
                return;
        }

        if (numberOfAssertionsToDelete > 0) {
            cleanupInBatches(OAuth2EntryType.ACCEPTED_CLIENT_ASSERTIONS,
                    () -> cleanupRepository.removeExpiredAcceptedClientAssertionsBatch(batchSize, instant));
            if (checkShouldStop())
                return;
        }

        // Sessions come last, so no stop check follows.
        if (numberOfSessionsToDelete > 0) {
            cleanupInBatches(OAuth2EntryType.SESSIONS,
                    () -> cleanupRepository.removeOrphanedSessionsBatch(sessionIdProvier));
        }

        // Marks completion even when fewer batches ran than were counted, for example when the
        // repository reported no more entries early.
        setProgressPercentage(100);
    }

    private int numberOfBatches(int numberOfTokensToDelete) {
        // Ceiling division: 250 entries at batch size 100 give 3 batches, and 0 entries give 0. A
        // batch size of zero makes IntMath.divide throw ArithmeticException.
        return IntMath.divide(numberOfTokensToDelete, batchSize, RoundingMode.CEILING);
    }

    private void cleanupInBatches(OAuth2EntryType entryType, BatchRemover batchRemover) {
        int totalDeletedEntries = 0;
        int deletedBatches = 0;

        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            OAuth2CleanupRepository.RemovalResult result;
            // Deletes at least one batch and continues while the repository reports more entries
            // and no stop has been requested.
            do {
                result = batchRemover.deleteBatch();
                totalDeletedEntries += result.deletedEntries();
                deletedBatches++;
                incrementProgressAfterOneBatchDeleted();
            } while (result.hasMoreEntriesToDelete() && !checkShouldStop());
        } catch (FailureException e) {
            LOG.warn(LogTypes.DATABASE_ACCESS,
                    String.format(
                            "Error deleting a batch of %s (not trying to delete more %s during this execution): %s",
                            entryType, entryType, e.getMessage()),
                    e);
        }
        // Math.max avoids dividing by zero when the first batch throws before deletedBatches is
        // incremented. For example, 3 batches over 900ms average 300ms.
        Duration averageBatchDuration = stopwatch.elapsed().dividedBy(Math.max(1, deletedBatches));

        // Whether a stop was requested decides which message is logged, the interrupted one or the
        // plain one.
        if (checkShouldStop()) {
            logBatchDeletionFailure(entryType, totalDeletedEntries, averageBatchDuration);
        } else {
            logBatchDeletionSuccess(entryType, totalDeletedEntries, averageBatchDuration);
        }
    }

    private void initializeBatchDeletionProgress(int totalNumberOfBatchesToDelete) {
        this.numberOfBatchesAlreadyDeleted = 0;
        this.totalNumberOfBatchesToDelete = totalNumberOfBatchesToDelete;
    }

    private void incrementProgressAfterOneBatchDeleted() {
        numberOfBatchesAlreadyDeleted++;
        // Example: 2 of 8 batches gives 25. A total of 0 never reaches this line, because every
        // kind with a zero count is skipped.
        setProgressPercentage((int) (100.0 * numberOfBatchesAlreadyDeleted / totalNumberOfBatchesToDelete));
    }

    private void logBatchDeletionSuccess(
            OAuth2EntryType entryType,
            int totalDeletedEntries,
            Duration averageBatchDuration) {
        // The batch size in the message is the configured size, not the size of each batch
        // actually deleted.
        LOG.info(String.format("Removed %d expired %s. Average batch duration (%d %s each): %dms",
                totalDeletedEntries, entryType, batchSize, entryType, averageBatchDuration.toMillis()));
    }

    private void logBatchDeletionFailure(
            OAuth2EntryType entryType,
            int totalDeletedEntries,
            Duration averageBatchDuration) {
        LOG.info(
                String.format(
                        "Removed %d expired %s before being interrupted. Average batch duration (%d %s each): %dms",
                        totalDeletedEntries, entryType, batchSize, entryType, averageBatchDuration.toMillis()));
    }

    /**
     * Lets cleanupInBatches run the same loop over different repository delete calls. Each call
     * returns the number deleted and whether more entries remain.
     */
    private interface BatchRemover {
        OAuth2CleanupRepository.RemovalResult deleteBatch();
    }

    /**
     * Each constant carries the readable label that %s prints in the log messages.
     */
    @RequiredArgsConstructor
    enum OAuth2EntryType {
        TOKENS("tokens"),
        PAR_REQUESTS("PAR requests"),
        ACCEPTED_CLIENT_ASSERTIONS("accepted client assertions"),
        SESSIONS("sessions");

        private final String type;

        @Override
        public String toString() {
            // Returning the label makes log lines read, for example, "PAR requests" rather than
            // the constant name.
            return type;
        }

    }

}
