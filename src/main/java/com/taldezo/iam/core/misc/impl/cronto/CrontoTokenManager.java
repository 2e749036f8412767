/*
 * Looks up the stored token for a Cronto challenge, which may be absent, and deletes a challenge's
 * token.
 */
package com.taldezo.iam.core.misc.impl.cronto;

import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;

import java.util.Optional;

public interface CrontoTokenManager {

    void deleteChallengeToken(CrontoChallenge challenge);

    Optional<? extends CrontoChallengeToken> getTokenForChallenge(CrontoChallenge challenge);
}
