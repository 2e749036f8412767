/*
 * Loads the stored tokens of two cronto challenge types, wraps each bean in the token class for
 * its type, and removes any token already expired at the instant that lies the keep duration
 * before now. fetchTokens queries both types and returns them eagerly as one list, and handleToken
 * then checks each token against that cutoff, taken from the time provider on every call.
 * preprocess and postprocess do nothing. Persistence failures become a StoreFailureException while
 * fetching and a TokenHandlingException while handling a token.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.token;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.VascoCrontoChallengeToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.EagerTokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenHandlingException;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenTaskStrategy;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Date;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;

/**
 * Removes the cronto challenge tokens that were already expired before the configured duration to keep them.
 */
public final class CrontoChallengeTokenCleanUpStrategy implements TokenTaskStrategy<CrontoChallengeToken> {

    /**
     * Built once and shared by all instances, one filter per supported type; fetchTokens runs
     * both, so the list holds the VASCO beans first, then the engine beans.
     */
    private static final TokenDataProvider.TokenFilter VASCO_CRONTO_FILTER = new TokenDataProvider.TokenFilter().filterType(KnownTokenTypes.VASCOCRONTOCHALLENGE.getId());
    private static final TokenDataProvider.TokenFilter CRONTO_ENGINE_FILTER = new TokenDataProvider.TokenFilter().filterType(KnownTokenTypes.CRONTOCHALLENGE.getId());

    private final TokenDataProvider tokenDataProvider;
    // The duration to keep the token before deleting the CrontoChallengeToken
    private final Duration durationToKeepToken;
    /**
     * Injectable so tests can fix the current instant; the public constructor uses the real clock.
     */
    private final TimeProvider timeProvider;

    public CrontoChallengeTokenCleanUpStrategy(TokenDataProvider tokenDataProvider, Duration durationToKeepToken) {
        this(tokenDataProvider, durationToKeepToken, new RealTimeProvider());
    }

    @VisibleForTesting
    CrontoChallengeTokenCleanUpStrategy(TokenDataProvider tokenDataProvider, Duration durationToKeepToken, TimeProvider timeProvider) {
        this.tokenDataProvider = tokenDataProvider;
        this.durationToKeepToken = durationToKeepToken;
        this.timeProvider = timeProvider;
    }

    @Override
    public TokenFetchResult<CrontoChallengeToken> fetchTokens() {
        try {
            List<TokenBean> tokenBeans = new ArrayList<>();
            tokenBeans.addAll(tokenDataProvider.get(VASCO_CRONTO_FILTER));
            tokenBeans.addAll(tokenDataProvider.get(CRONTO_ENGINE_FILTER));
            // The eager result keeps every converted token of both types in memory at once.
            return new EagerTokenFetchResult<>(convertToTokens(tokenBeans));
        } catch (PersisterException e) {
            throw new StoreFailureException(e);
        }
    }

    private static List<CrontoChallengeToken> convertToTokens(List<TokenBean> tokenBeans) {
        return tokenBeans.stream().map(CrontoChallengeTokenCleanUpStrategy::convertToToken).collect(Collectors.toList());
    }

    /**
     * Chooses the factory by an exact, case-sensitive match on the type id; any other type throws
     * IllegalStateException, which fetchTokens does not catch.
     */
    private static CrontoChallengeToken convertToToken(TokenBean tokenBean) {
        if (Strings.CS.equals(tokenBean.getType(), KnownTokenTypes.VASCOCRONTOCHALLENGE.getId())) {
            return VascoCrontoChallengeToken.createVascoCrontoChallengeToken(tokenBean);
        }
        if (Strings.CS.equals(tokenBean.getType(), KnownTokenTypes.CRONTOCHALLENGE.getId())) {
            return CrontoEngineChallengeToken.createCrontoEngineChallengeToken(tokenBean);
        }
        throw new IllegalStateException("Unexpected token type: " + tokenBean.getType());
    }

    @Override
    public void preprocess() {
        // nothing to preprocess
    }

    @Override
    public void handleToken(CrontoChallengeToken token, long startTime) throws TokenHandlingException {
        // The cutoff is now minus durationToKeepToken, so with a keep duration of 7 days on day 10
        // the cutoff is day 3, and only tokens already expired at day 3 are removed.
        if (token.isExpiredAt(Date.from(timeProvider.getCurrentInstant().minus(durationToKeepToken)))) {
            try {
                // Removes the underlying bean rather than the wrapper, and a persister failure is
                // rethrown as a handling failure for this one token.
                tokenDataProvider.removeToken(token.getDelegate());
            } catch (PersisterException e) {
                throw new TokenHandlingException(e);
            }
        }
    }

    @Override
    public void postprocess() {
        // nothing to postprocess
    }

}
