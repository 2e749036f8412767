/*
 * Manages activation codes (IAKs) stored as IAK-type tokens assigned to a user in a token data
 * provider. generateIak reuses the user's IAK token or creates one, and stores only the hash of a
 * fresh code. It also resets the failure counter, sets a new generation date and returns the plain
 * code. checkIak and checkIakNonDestructive share checkIakInternal, which reports a missing,
 * expired, wrong or correct code, deletes expired or exhausted tokens and writes failed attempts
 * back. Only checkIak also deletes the token after a correct code, and persistence errors surface
 * as IakException.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.IakException;
import com.taldezo.iam.core.misc.authen.IakHandler;
import com.taldezo.iam.core.misc.authen.IakVerifier;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.impl.token.IakToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.time.DateUtils;

@Plugin(description = "Handles activation codes (IAK) using a token data provider.",
        displayName = "Token IAK Handler")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TokenIakHandler implements IakHandler {

    private static final ELogger LOG = ELoggerFactory.getLogger(TokenIakHandler.class);

    @PluginProperty(description = "Provider to handle token-related tasks.",
            globalPluginReference = "globalTokenDataProvider",
            optional = false)
    private TokenDataProvider tokenDataProvider;

    /**
     * The same hash must be configured when codes are generated and when they are checked, since
     * checking compares the entered code against the hash bytes that generateIak stored.
     */
    @PluginProperty(description =
            "Hash function to hash the IAKs.<p><b>NOTE:</b> Some password hashes, such as SHA 256 Password Hash or Scrypt Password Hash, produce binary output. If one of these is used, make sure the persistence layer supports binary data in the hash field and the corresponding persistence plugins (e.g. Database User Store or Ldap Connector) are configured to treat hash values as binary values.<br/>In case the persistence layer expects a string, encode the password hash by wrapping it with an encoder. To achieve this, use the Password Hash Configuration plugin and specify the hash function (such as Scrypt Password Hash) together with the desired encoder. We recommend using the Base64 Password Hash Encoder.</p>",
            optional = false)
    private PasswordHash passwordHash;

    @PluginProperty(description = "Secret string generator to create device activation codes.",
            optional = false)
    private SecretStringGenerator codeGenerator;

    @IntegerProperty(description = "The validity time (in hours) of the activation code," +
            " i.e. how long the activation code is valid and can be used to activate a new device. If set to 0, the validity time is not limited.",
            optional = false,
            exampleValues = {1, 3, 12})
    private int validityTime;

    /**
     * With a value of N, a code can be tried N + 1 times before its token is deleted.
     */
    @IntegerProperty(description = "<p>The number of times the user is allowed to enter a wrong activation code.</p>" +
            "<p>A value of 0 (zero) means the user has no retries (thus only one attempt).</p>",
            optional = false,
            exampleValues = {0, 3, 7},
            minValue = 0)
    private int allowedFailedAttempts;

    private static final String TOKEN_TYPE = KnownTokenTypes.IAK.getId();

    /**
     * Example: a code generated at 10:00 with validityTime 3 is valid until 13:00.
     * validUntil.after(now) is already false at exactly 13:00, so that instant counts as expired.
     * A value of zero skips the date arithmetic, so the code never expires.
     */
    private boolean isStillValid(final IakToken token) {
        if (validityTime == 0) {
            return true;
        }
        final Date validUntil = DateUtils.addHours(token.getGenerationDate(), validityTime);
        final Date now = new Date();
        return validUntil.after(now);
    }

    @Nullable
    private IakToken loadIakForUser(final String username) throws IakException {
        try {
            final TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter()
                    .filterType(TOKEN_TYPE)
                    .filterSingleUser(username);
            List<TokenBean> tokens;
            tokens = tokenDataProvider.get(filter);

            if (tokens.isEmpty()) {
                return null;
            }
            return new IakToken(tokens.getFirst());
        } catch (PersisterException e) {
            throw new IakException("persister exception while loading token", e);
        }
    }

    @Override
    public boolean isIakAvailable(final String username) throws IakException {
        return loadIakForUser(username) != null;
    }

    private void updateIakToken(final IakToken token) throws IakException {
        try {
            tokenDataProvider.updateToken(token.getDelegate());
        } catch (PersisterException e) {
            throw new IakException("persister exception while writing token", e);
        }
    }

    private void deleteIakToken(final IakToken token) throws IakException {
        try {
            tokenDataProvider.removeToken(token.getDelegate());
        } catch (PersisterException e) {
            throw new IakException("persister exception while writing token", e);
        }
    }

    @Override
    public IakVerifier.CheckResult checkIak(final String username, final String iak) throws IakException {
        final IakCheckResult result = checkIakInternal(username, iak);
        if (result.getCheckResult() == IakVerifier.CheckResult.CORRECT) {
            deleteIakToken(result.getToken());
        }
        return result.getCheckResult();
    }

    /**
     * Pairs the outcome with the loaded token. Only the CORRECT outcome carries the token, which
     * lets checkIak delete it without a second lookup.
     */
    @RequiredArgsConstructor
    @Getter
    private static class IakCheckResult {
        private final IakVerifier.CheckResult checkResult;
        private final IakToken token;
    }

    private IakCheckResult checkIakInternal(final String username, final String iak) throws IakException {
        final IakToken token = loadIakForUser(username);
        if (token == null) {
            LOG.info("No IAK found for user " + LogUtil.quote(username));
            return new IakCheckResult(IakVerifier.CheckResult.NO_CODE_FOR_USER, null);
        }

        // The expired token is removed at once, so a later check reports NO_CODE_FOR_USER instead
        // of NO_LONGER_VALID.
        if (!isStillValid(token)) {
            UserTrailLogger.log(username, "Attempted IAK verification with expired code. Deleting code from persistency.");
            deleteIakToken(token);
            return new IakCheckResult(IakVerifier.CheckResult.NO_LONGER_VALID, null);
        }

        if (!passwordHash.checkPasswordHash(iak, token.getIakHash())) {
            // The counter is raised before the comparison, so it includes this failure. With
            // allowedFailedAttempts 3, failures one to three log 3, 2 and 1 remaining attempts.
            // The fourth failure makes the counter 4, which exceeds 3, so the token is deleted.
            // With 0, the first failure already deletes it.
            token.increaseAttemptsCounter();

            if (token.getAttemptsCounter() > allowedFailedAttempts) {
                UserTrailLogger.log(username, "Failed IAK verification. Deleting code from persistency because of too many failed verifications.");
                deleteIakToken(token);
                return new IakCheckResult(IakVerifier.CheckResult.INCORRECT_NO_RETRY, null);
            }

            UserTrailLogger.log(username, "Failed IAK verification. Remaining attempts: " + (allowedFailedAttempts - token.getAttemptsCounter() + 1));
            // The raised counter has to be stored; otherwise the failure is lost and the limit is
            // never reached.
            updateIakToken(token);
            return new IakCheckResult(IakVerifier.CheckResult.INCORRECT_RETRY_POSSIBLE, null);
        }
        UserTrailLogger.log(username, "Successfully verified IAK.");
        return new IakCheckResult(IakVerifier.CheckResult.CORRECT, token);
    }

    @Override
    public IakVerifier.CheckResult checkIakNonDestructive(String username, String iak) throws IakException {
        return checkIakInternal(username, iak).getCheckResult();
    }

    private IakToken createNewIakToken(final String username) throws IakException {
        try {
            // The new token is assigned to the user before it holds any hash; generateIak fills in
            // hash, counter and date and persists them afterwards.
            final TokenBean t = tokenDataProvider.createNewToken(TOKEN_TYPE);
            final IakToken token = new IakToken(t);
            tokenDataProvider.assign(token.getDelegate(), username, username);
            return token;
        } catch (PersisterException e) {
            throw new IakException("persister exception while creating new token", e);
        }
    }

    @Override
    public String generateIak(final String username) throws IakException {
        // Reusing the existing token means the new hash replaces the previous one, so an earlier
        // code no longer verifies. The reset counter and new date give the new code a full set of
        // attempts and a fresh validity window.
        IakToken token = loadIakForUser(username);
        if (token == null) {
            token = createNewIakToken(username);
        }
        final String code = codeGenerator.createString(new AuthUserBeanImpl(username, null, null));
        final byte[] hash = passwordHash.getPasswordHash(code);
        token.setIakHash(hash);
        token.resetAttemptsCounter();
        token.setGenerationDate(new Date());
        updateIakToken(token);
        return code;
    }

    @Override
    public void deleteIak(final String username) throws IakException {
        // When the user has no IAK token, nothing is deleted and no error is raised.
        final IakToken token = loadIakForUser(username);
        if (token != null) {
            deleteIakToken(token);
        }
    }
}
