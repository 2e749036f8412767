/*
 * Runs a state repository operation up to three times, waiting 50 ms between attempts, until its
 * result no longer asks for a retry.
 */
package com.taldezo.iam.common.infrastructure.state.shared;

import com.taldezo.iam.common.domain.model.state.RetryableOperation;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Supplier;

public final class StateRepositoryRetryUtil {

    private static final int LOCK_ACQUISITION_ATTEMPTS = 3;

    private static final Duration LOCK_ACQUISITION_RETRY_WAIT_DURATION = Duration.ofMillis(50);

    private static final ELogger LOG = ELoggerFactory.getLogger(StateRepositoryRetryUtil.class);

    public static <T extends RetryableOperation> T executeWithRetries(Supplier<T> retryable) {
        T result = null;
        // Whenever a result asks for a retry the loop sleeps, including after the third attempt,
        // so a run that never succeeds costs three calls plus about 150 ms of waiting.
        for (int i = 0; i < LOCK_ACQUISITION_ATTEMPTS; i++) {
            result = retryable.get();
            if (!result.shouldRetry()) {
                logRetriesLeadingToFinalResult(i);
                return result;
            }
            try {
                Thread.sleep(LOCK_ACQUISITION_RETRY_WAIT_DURATION.toMillis());
            } catch (InterruptedException e) {
                // nothing to do
            }
        }

        Objects.requireNonNull(result); // the loop runs at least once, so result is set
        // After all attempts the last result is returned even though it still asks for a retry, so
        // callers must inspect it themselves.
        logUnsuccessfulRetries();
        return result;
    }

    /**
     * retryCount is the loop index: success on the first attempt logs nothing, and success on the
     * third logs two retries.
     */
    private static void logRetriesLeadingToFinalResult(int retryCount) {
        if (retryCount > 0) {
            LOG.debug("Returning final result from state repository after %s retries.".formatted(retryCount));
        }
    }

    private static void logUnsuccessfulRetries() {
        LOG.debug("Returning result from state repository after %s unsuccessful retries.".formatted(LOCK_ACQUISITION_ATTEMPTS));
    }

}
