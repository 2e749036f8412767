/*
 * Keeps Cronto engine challenge tokens in the token store: it creates a challenge for a user,
 * records the online answer (a signature or a rejection), lists pending challenges, and loads or
 * deletes the token behind a challenge. Every read and write goes through the injected
 * TokenDataProvider. Lookups from a Cronto account to its user go through a
 * CommonCrontoTokenManager built on that same provider. A Cronto account id and a transaction id
 * are matched to a token by resolving the account to its user and then filtering that user's
 * challenge tokens by serial id. A challenge takes one answer only: once a response or a rejection
 * is stored, later updates fail.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.impl.cronto.CommonCrontoTokenManager;
import com.taldezo.iam.core.misc.impl.cronto.CrontoSignSwissOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.CrontoTokenManager;
import com.taldezo.iam.core.misc.impl.token.cronto.crontoengine.CrontoEngineAccountToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.Validate;

public class CrontoEngineTokenManager implements CrontoTokenManager {
    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoEngineTokenManager.class);

    @Getter
    private final TokenDataProvider tokenDataProvider;

    /**
     * Built in the constructor from the same TokenDataProvider, so account and user lookups see
     * the same store as the challenge tokens.
     */
    private final CommonCrontoTokenManager commonCrontoTokenManager;

    /**
     * Read only when filtering pending challenges, to decide expiry against the current time.
     */
    private final TimeProvider timeProvider;

    @Builder
    public CrontoEngineTokenManager(@NonNull TokenDataProvider tokenDataProvider, @NonNull TimeProvider timeProvider) {
        this.tokenDataProvider = tokenDataProvider;
        this.timeProvider = timeProvider;
        commonCrontoTokenManager = new CommonCrontoTokenManager(tokenDataProvider);
    }

    /**
     * Gets a fresh token of the challenge type from the provider and sets its fields on the
     * wrapper. It persists them with updateToken, then assigns the token to the user, with the
     * user id value given twice. The filterSingleUser lookups later in this class depend on that
     * assignment. A PersisterException from any step becomes a FailureException.
     */
    public CrontoEngineChallengeToken createChallengeToken(UserId userId, String userKey, String nonce, CrontoTransactionInformation message,
            Date expirationDate) {
        try {
            CrontoEngineChallengeToken challengeToken = CrontoEngineChallengeToken.createCrontoEngineChallengeToken(
                    tokenDataProvider.createNewToken(KnownTokenTypes.CRONTOCHALLENGE.getId()));
            // Only an end date is given; the start of the range is passed as null.
            challengeToken.setValidityRange(new DateRange(null, expirationDate));
            challengeToken.setNonce(nonce);
            challengeToken.setUserKey(userKey);
            challengeToken.setMessage(message);
            tokenDataProvider.updateToken(challengeToken.getDelegate());
            tokenDataProvider.assign(challengeToken.getDelegate(), userId.getValue(), userId.getValue());
            return challengeToken;
        } catch (PersisterException e) {
            throw new FailureException("Error while trying to create new Cronto challenge token: " + e.getMessage(), e);
        }
    }

    /**
     * Returns unanswered, not expired Cronto challenges for the user that owns the Cronto account with the given id.
     *
     * @param accountId the id of the Cronto account
     * @return a list of pending challenges, might be empty but never {@code null}
     */
    public List<CrontoEngineChallengeToken> findPendingCrontoChallengesForAccount(CrontoEngineAccountId accountId) {
        // The account lookup sits outside the try, so only errors from the user lookup and the
        // challenge query get the message that names the account id.
        TokenBean accountToken = commonCrontoTokenManager.findCrontoAccountByFilter(CrontoEngineAccountToken.getAccountTokenFilter(accountId));
        CrontoEngineAccountToken crontoAccount = CrontoEngineAccountToken.createCrontoEngineAccountToken(accountToken);
        try {
            UserId userId = commonCrontoTokenManager.findUserByFilter(crontoAccount);
            return findPendingCrontoChallengesForUser(userId);
        } catch (PersisterException e) {
            throw new FailureException("Error while finding unanswered Cronto challenges for account with id '" + accountId + "': " + e.getMessage(), e);
        }
    }

    /**
     * Finds the Cronto challenge token for the given transaction and saves the response in it.
     *
     * @param response the response received from Cronto
     * @throws FailureException if the challenge token was not found or the response was already received
     */
    public void updateChallengeTokenWithResponse(CrontoEngineOnlineTransaction response) {
        // Account id, transaction id and request type are all required. If any is missing, a
        // FailureException is thrown before the store is touched.
        String accountId = response.getAccountId()
                .orElseThrow(() -> new FailureException("Account id is missing."));
        String transactionId = response.getTransactionId()
                .orElseThrow(() -> new FailureException("Transaction id is missing."));
        CrontoSignSwissOnlineTransaction.RequestType requestType = response.getRequestType()
                .orElseThrow(() -> new FailureException("Request type is missing."));

        // Throws a FailureException when no challenge with this transaction id exists for the
        // account's user.
        CrontoEngineChallengeToken challengeToken = findCrontoChallengeForAccountAndTransactionId(new CrontoEngineAccountId(accountId),
                transactionId);

        // Guards the single-answer rule. For example, a second callback for a transaction that was
        // already rejected fails here and leaves the stored token unchanged.
        if (challengeToken.getResponse().isPresent() || challengeToken.isRejected()) {
            throw new FailureException("Challenge has already been answered. Rejecting update.");
        }

        // Only a validated request stores a signature, which is then mandatory. The signature is
        // not checked here; it is only saved on the token.
        if (requestType.isTransactionValidated()) {
            CrontoOtp signature = response.getSignature()
                    .orElseThrow(() -> new FailureException("Signature is missing."));
            challengeToken.setResponse(signature);
            LOG.info("Received online response to Cronto challenge for user "
                    + LogUtil.quote(challengeToken.getUserId())
                    + " (will be verified upon next polling request).");
        } else {
            // Every request type that is not validated is stored as a rejection.
            challengeToken.setRejected();
            LOG.info("Received rejection of Cronto online challenge for user "
                    + LogUtil.quote(challengeToken.getUserId()) + ".");
        }

        try {
            // The new response or rejection reaches the store only through this write. If the
            // write fails, the token stays unanswered in the store.
            tokenDataProvider.updateToken(challengeToken.getDelegate());
        } catch (PersisterException e) {
            throw new FailureException("Error while trying to update Cronto challenge token: " + e.getMessage(), e);
        }
    }

    @Override
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public void deleteChallengeToken(CrontoChallenge crontoChallenge) {
        // Validate.isInstanceOf throws IllegalArgumentException for any other challenge type,
        // before the cast below.
        Validate.isInstanceOf(CrontoEngineChallenge.class, crontoChallenge,
                "Cronto challenge is not of type Cronto Engine Challenge. Misconfiguration?");

        // Delete challenge token
        try {
            // An empty result covers both a challenge with no token id and a token missing from
            // the store. Both are treated as already deleted.
            Optional<CrontoEngineChallengeToken> token = loadPersistedChallengeToken((CrontoEngineChallenge) crontoChallenge);
            if (token.isEmpty()) {
                // Already deleted, ignore
                return;
            }
            // The token id is present here, because an empty id already made
            // loadPersistedChallengeToken return empty.
            LOG.debug("Deleting Cronto challenge token \"" + crontoChallenge.getChallengeTokenId().get()
                    + "\" for user \"" + crontoChallenge.getUserId() + "\"");
            // If removeToken reports the token as not found, that is logged at info level and the
            // delete counts as done.
            tokenDataProvider.removeToken(token.get().getDelegate());
        } catch (NotFoundException unimportant) {
            // Token does not exist so nothing needs to be done
            LOG.info("Cronto challenge token not found for deleting - ignore");
        } catch (PersisterException e) {
            throw new FailureException("Error while deleting Cronto challenge token from persistency: " + e.getMessage(), e);
        }
    }

    @Override
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public Optional<CrontoEngineChallengeToken> getTokenForChallenge(CrontoChallenge crontoChallenge) {
        // Same type check as for deletion, so the cast below cannot fail.
        Validate.isInstanceOf(CrontoEngineChallenge.class, crontoChallenge,
                "Cronto challenge is not of type Cronto Engine Challenge. Misconfiguration?");

        return loadPersistedChallengeToken((CrontoEngineChallenge) crontoChallenge);
    }

    /**
     * Returns empty when the challenge has no token id or the store has no token with that id.
     * Other persistence errors become a FailureException.
     */
    private Optional<CrontoEngineChallengeToken> loadPersistedChallengeToken(CrontoEngineChallenge crontoChallenge) {
        // challenge needs to contain a challenge token id
        if (crontoChallenge.getChallengeTokenId().isEmpty()) {
            LOG.info("Cronto challenge does not contain a challenge token.");
            return Optional.empty();
        }

        try {
            TokenBean token = tokenDataProvider.getToken(crontoChallenge.getChallengeTokenId().get());
            return Optional.of(CrontoEngineChallengeToken.createCrontoEngineChallengeToken(token));
        } catch (NotFoundException unimportant) {
            LOG.info("Cronto challenge token not found.");
            return Optional.empty();
        } catch (PersisterException e) {
            throw new FailureException("Error while retrieving Cronto challenge token from persistency: " + e.getMessage(), e);
        }
    }

    /**
     * A challenge is pending when it is not expired at the current time, has no stored
     * response and is not rejected. The current time is read for each token.
     */
    private List<CrontoEngineChallengeToken> findPendingCrontoChallengesForUser(UserId userId) throws PersisterException {
        // Only user and token type go into the store query. Expiry, a stored response and
        // rejection are checked in memory on every loaded token, so the cost grows with the user's
        // total number of challenge tokens.
        TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter().filterSingleUser(userId.getValue())
                .filterType(KnownTokenTypes.CRONTOCHALLENGE.getId());
        List<TokenBean> allTokens = tokenDataProvider.get(filter);
        return allTokens.stream()
                .map(CrontoEngineChallengeToken::createCrontoEngineChallengeToken)
                .filter(t -> !t.isExpiredAt(timeProvider.getCurrentTime()))
                .filter(t -> t.getResponse().isEmpty())
                .filter(t -> !t.isRejected())
                .collect(Collectors.toList());
    }

    /**
     * Resolves the account token to its user, then looks up that user's challenge by transaction
     * id. A missing challenge and persistence errors both end in a FailureException.
     */
    private CrontoEngineChallengeToken findCrontoChallengeForAccountAndTransactionId(CrontoEngineAccountId accountId, String transactionId) {
        try {
            TokenBean accountToken = commonCrontoTokenManager.findCrontoAccountByFilter(CrontoEngineAccountToken.getAccountTokenFilter(accountId));
            CrontoEngineAccountToken crontoAccount = CrontoEngineAccountToken.createCrontoEngineAccountToken(accountToken);
            UserId userId = commonCrontoTokenManager.findUserByFilter(crontoAccount);

            Optional<CrontoEngineChallengeToken> token = findCrontoChallengeForUserByTransactionId(userId, transactionId);
            return token.orElseThrow(
                    () -> new FailureException("No Cronto challenge token found that corresponds to transaction ID " + LogUtil.quote(transactionId)));
        } catch (PersisterException e) {
            throw new FailureException("Error while retrieving Cronto challenge tokens from persistency: " + e.getMessage(), e);
        }
    }

    private Optional<CrontoEngineChallengeToken> findCrontoChallengeForUserByTransactionId(UserId userId, String transactionId)
            throws PersisterException {
        // The transaction id is lowercased with the system-strings locale before it is matched as
        // serial id, so "ABC123" is looked up as "abc123".
        TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter().filterSingleUser(userId.getValue())
                .filterType(KnownTokenTypes.CRONTOCHALLENGE.getId())
                .filterSerialId(transactionId.toLowerCase(LocaleUtil.getForSystemStrings()));
        List<TokenBean> tokens = tokenDataProvider.get(filter);
        // Zero matches give empty, more than one throws NotUniqueException, and exactly one is
        // wrapped as a challenge token.
        if (tokens.isEmpty()) {
            return Optional.empty();
        } else if (tokens.size() > 1) {
            throw new NotUniqueException("Token with serialId " + transactionId + " is not unique");
        }
        return Optional.of(CrontoEngineChallengeToken.createCrontoEngineChallengeToken(tokens.getFirst()));
    }
}
