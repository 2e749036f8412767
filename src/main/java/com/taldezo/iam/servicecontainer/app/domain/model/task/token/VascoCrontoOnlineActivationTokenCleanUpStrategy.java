/*
 * Deletes online-activation tokens once their generation date falls outside a configured retention
 * window. fetchTokens loads every bean of type ONLINE_ACTIVATION at once and wraps each in a
 * VascoCrontoOnlineActivationToken. handleToken then compares each token's generation date with
 * the current instant minus the retention duration and removes the underlying bean when it is
 * older. preprocess and postprocess do nothing, so the only shared state is the injected provider,
 * duration and clock.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.token;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoOnlineActivationToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.EagerTokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenHandlingException;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenTaskStrategy;
import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public final class VascoCrontoOnlineActivationTokenCleanUpStrategy implements TokenTaskStrategy<VascoCrontoOnlineActivationToken> {

    /**
     * Built once and shared by every fetch, since it only restricts results to the one type
     * string.
     */
    private static final TokenDataProvider.TokenFilter ONLINE_ACTIVATION_FILTER = new TokenDataProvider.TokenFilter().filterType("ONLINE_ACTIVATION");

    private final TokenDataProvider tokenDataProvider;
    private final Duration durationToKeepToken;
    private final TimeProvider timeProvider;

    public VascoCrontoOnlineActivationTokenCleanUpStrategy(TokenDataProvider tokenDataProvider, Duration durationToKeepToken) {
        // Uses the real clock; the package-private constructor takes a TimeProvider so expiry can
        // be checked against a fixed instant.
        this(tokenDataProvider, durationToKeepToken, new RealTimeProvider());
    }

    @VisibleForTesting
    VascoCrontoOnlineActivationTokenCleanUpStrategy(TokenDataProvider tokenDataProvider, Duration durationToKeepToken,
                                                    TimeProvider timeProvider) {
        this.tokenDataProvider = tokenDataProvider;
        this.durationToKeepToken = durationToKeepToken;
        this.timeProvider = timeProvider;
    }

    @Override
    public TokenFetchResult<VascoCrontoOnlineActivationToken> fetchTokens() {
        try {
            // The whole list is loaded and converted before any token is handled; persistence
            // failures are rethrown as StoreFailureException.
            return new EagerTokenFetchResult<>(convertToTokens(tokenDataProvider.get(ONLINE_ACTIVATION_FILTER)));
        }
        catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    private static List<VascoCrontoOnlineActivationToken> convertToTokens(List<TokenBean> tokenBeans) {
        return tokenBeans.stream()
                .map(VascoCrontoOnlineActivationToken::new)
                .collect(Collectors.toList());
    }

    @Override
    public void preprocess() {
        // no-op
    }

    @Override
    public void handleToken(VascoCrontoOnlineActivationToken token, long startTime) throws TokenHandlingException {
        if (isExpired(token)) {
            try {
                // The provider works on the stored bean, so the wrapper's delegate is what gets
                // removed.
                tokenDataProvider.removeToken(token.getDelegate());
            }
            catch (PersisterException e) {
                // Wrapped so a persistence failure on one token is reported through the strategy's
                // declared TokenHandlingException.
                throw new TokenHandlingException(e);
            }
        }
    }

    private boolean isExpired(VascoCrontoOnlineActivationToken token) {
        // Example: with a seven-day retention and now at day 10, the cutoff is day 3, so a token
        // generated on day 2 is removed. A token generated exactly at the cutoff is kept, because
        // before is strict.
        return token.getGenerationDate().before(Date.from(timeProvider.getCurrentInstant().minus(durationToKeepToken)));
    }

    @Override
    public void postprocess() {
        // no-op
    }

}
