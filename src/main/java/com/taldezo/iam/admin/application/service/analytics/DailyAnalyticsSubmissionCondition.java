/*
 * Decides whether analytics submission is due by keeping the epoch second of the last positive
 * decision in the shared state repository under a global key. A submission is due when no
 * timestamp is stored or when the stored one is at least a day old. A positive answer also records
 * the current time, so the next call within the following 24 hours returns false.
 */
package com.taldezo.iam.admin.application.service.analytics;

import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.state.PutResult;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;

/**
 * Requires that the last submission has been performed at least 24 hours ago.
 */
public class DailyAnalyticsSubmissionCondition implements AnalyticsSubmissionCondition {

    private static final ELogger LOG = ELoggerFactory.getLogger(DailyAnalyticsSubmissionCondition.class);

    /**
     * One global entry is shared by everything using this repository, so all callers see the same
     * last-submission time.
     */
    private static final StateRepositoryKey LATEST_SUBMISSION_KEY =
            new StateRepositoryKey("global", () -> "usage-analytics-latest-submission");

    private static final Duration SUBMISSION_INTERVAL = Duration.ofDays(1);

    private final Provider<StateRepository> stateRepository;
    private final Provider<TimeProvider> time;

    @Inject
    public DailyAnalyticsSubmissionCondition(Provider<StateRepository> stateRepository, Provider<TimeProvider> time) {
        this.stateRepository = stateRepository;
        this.time = time;
    }

    @Override
    public boolean isSubmissionDue() {
        if (submittedRecently()) {
            return false;
        }
        // The timestamp is stored as a decimal string of epoch seconds, the form that
        // submittedRecently parses back.
        String now = String.valueOf(time.get().getCurrentInstant().getEpochSecond());
        // The maximum timeout keeps the entry until it is overwritten by the next due submission.
        PutResult putResult = stateRepository.get().put(LATEST_SUBMISSION_KEY, now, StateTimeout.MAX_VALUE);
        if (!putResult.valueWasPut()) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
                    "Failed to put latest submission timestamp. This should never happen. "
                            + "This could lead to usage data being submitted more often than necessary.");
        }
        // Returns true even when the put was refused; the warning only records that the next check
        // may again find no recent submission.
        return true;
    }

    private boolean submittedRecently() {
        // No stored value counts as not recent. A stored value that is not a number would throw
        // NumberFormatException from parseLong.
        return stateRepository.get()
                .find(LATEST_SUBMISSION_KEY)
                .value()
                .map(rawInstant -> Instant.ofEpochSecond(Long.parseLong(rawInstant)))
                .map(latestSubmission -> latestSubmission.isAfter(time.get()
                        .getCurrentInstant()
                        .minus(SUBMISSION_INTERVAL)))
                .orElse(false);
    }
}
