package com.taldezo.iam.flow.shared.domain.service;

import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;

import lombok.AllArgsConstructor;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Lombok generates the four-argument constructor. The three-argument one below treats a result as
 * complete when it leaves the step.
 */
@AllArgsConstructor
public final class PollingService<S, R extends StepResult> {

    private static final String QUERY_RESULT_ATTRIBUTE = "finalResultAvailable";

    private final Function<S, PollingResultCache> cacheFromSession;
    private final Function<S, R> pollInternal;
    private final Function<S, R> createQueryResult;
    private final Predicate<R> pollingComplete;

    public PollingService(Function<S, PollingResultCache> cacheFromSession, Function<S, R> pollInternal,
                          Function<S, R> createQueryResult) {
        this(cacheFromSession, pollInternal, createQueryResult, StepResult::isLeavingStep);
    }

    /**
     * Check potentially existing cache, poll if necessary.
     *
     * @param session the session
     * @param queryOnly true iff the call is the query implementation
     */
    public R poll(S session, boolean queryOnly) {
        PollingResultCache cache = cacheFromSession.apply(session);
        // Once a result is cached, both polling and query calls return it without polling again.
        if (cache.hasResult()) {
            return cache.getCachedResult(queryOnly);
        }

        if (!queryOnly) {
            // always re-poll when actual polling
            return pollInternal.apply(session);
        }

        // A query builds its own result and also polls once to learn whether the final result is
        // ready.
        R queryResult = createQueryResult.apply(session);
        R pollingResult = pollInternal.apply(session);
        // An UNEXPECTED_CALL error is passed through as is: no finalResultAvailable attribute, no
        // caching.
        if (pollingResult.hasError(GenericStepError.UNEXPECTED_CALL)) {
            return pollingResult;
        }

        // Only a complete result is cached. The query caller then gets the query result flagged
        // true. An incomplete poll returns the query result, flagged false.
        if (pollingComplete.test(pollingResult)) {
            queryResult = addFinalResultAttribute(queryResult, true);
            cache.cacheResults(pollingResult, queryResult);
            return queryResult;
        }

        return addFinalResultAttribute(queryResult, false);
    }

    private R addFinalResultAttribute(R result, boolean finalResultAvailable) {
        // The cast relies on the builder producing the same result type R.
        return (R) result.toBuilder()
                .addAdditionalAttribute(QUERY_RESULT_ATTRIBUTE, finalResultAvailable)
                .build();
    }
}
