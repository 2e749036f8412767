/*
 * Carries the state of one user's Cronto activation across its two challenge steps so the flow can
 * be resumed. Each static factory picks a starting point: a letter only (no first challenge), an
 * on-screen first challenge with or without a letter, or a restored session where the first
 * challenge's device info and the second challenge are already known. The three mutators each
 * allow their step only once and throw FailureException on a repeat, but they do not check the
 * order of steps. Since equals and hashCode cover the mutable fields too, a session's hash changes
 * as it advances.
 */
package com.taldezo.iam.core.misc.impl.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation1Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation2Challenge;
import com.taldezo.iam.core.misc.cronto.CrontoDeviceInfo;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.token.Token;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Has all the relevant infos necessary for a reentrant cronto activation.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class CrontoActivationSession {
    private final UserId userId;

    private final Optional<CrontoActivation1Challenge> challenge1;

    private Optional<String> letterId;
    private boolean response1Valid;

    /**
     * The initializer runs in the private constructors, so new sessions start with no second
     * challenge until setChallenge2 or restoreSession sets one.
     */
    private Optional<CrontoActivation2Challenge> challenge2 = Optional.empty();
    private boolean response2Valid;

    @Nullable
    private CrontoDeviceInfo deviceInfo;


    private CrontoActivationSession(UserId userId) {
        this(userId, null, null);
    }

    private CrontoActivationSession(UserId userId, CrontoActivation1Challenge challenge1) {
        this(userId, challenge1, null);
    }

    private CrontoActivationSession(@NonNull UserId userId, CrontoActivation1Challenge challenge1, CrontoLetterToken activationLetter) {
        this.userId = userId;
        this.challenge1 = Optional.ofNullable(challenge1);
        // Only the letter token's id is kept; a null letter gives an empty letterId.
        this.letterId = Optional.ofNullable(activationLetter).map(Token::getId);
    }

    public static CrontoActivationSession startWithLetter(UserId userId) {
        return new CrontoActivationSession(userId);
    }

    /**
     * Restore the session where only challenge 2 has to be validated.
     * @param userId
     *     the user for whom the cronto was activated.
     * @param deviceInfo
     *     resulting information of the first challenge
     * @param challenge2
     *     the second challenge
     */
    public static CrontoActivationSession restoreSession(
        @NonNull UserId userId,
        @NonNull CrontoDeviceInfo deviceInfo,
        @NonNull CrontoActivation2Challenge challenge2) {

        // A restored session has no first challenge and no letter id, and both validation flags
        // start false even though device info is already filled in.
        CrontoActivationSession crontoActivationSession = new CrontoActivationSession(userId);
        crontoActivationSession.deviceInfo = deviceInfo;
        crontoActivationSession.challenge2 = Optional.of(challenge2);

        return crontoActivationSession;
    }

    public static CrontoActivationSession startWithOnScreenCryptogram(
        UserId userId,
        CrontoActivation1Challenge onScreenChallenge) {

        return new CrontoActivationSession(userId, onScreenChallenge);
    }

    public static CrontoActivationSession startWithOnScreenCryptogram(
        UserId userId,
        CrontoActivation1Challenge onScreenChallenge,
        CrontoLetterToken letterToken) {

        return new CrontoActivationSession(userId, onScreenChallenge, letterToken);
    }

    public void challenge1Validated(Optional<CrontoLetterToken> letter, @NonNull CrontoDeviceInfo device) {
        if (response1Valid) {
            throw new FailureException("Challenge 1 has already been validated");
        }

        response1Valid = true;
        // The letter passed here replaces any letter id chosen at start; an empty Optional clears
        // it.
        letterId = letter.map(Token::getId);
        deviceInfo = device;
    }

    public void setChallenge2(CrontoActivation2Challenge challenge) {
        // Also throws on a restored session, because restoreSession already set the second
        // challenge.
        if (challenge2.isPresent()) {
            throw new FailureException("Challenge 2 has already been set");
        }

        // Optional.of throws on a null challenge, so a null cannot be stored as the second
        // challenge.
        challenge2 = Optional.of(challenge);
    }

    public void challenge2Validated() {
        if (response2Valid) {
            throw new FailureException("Challenge 2 has already been validated");
        }

        // No check that the first response was validated or that a second challenge exists; only a
        // repeated call is refused.
        response2Valid = true;
    }
}
