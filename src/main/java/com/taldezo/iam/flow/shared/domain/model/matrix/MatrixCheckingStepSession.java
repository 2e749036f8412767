package com.taldezo.iam.flow.shared.domain.model.matrix;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.misc.impl.authen.TanChallengeSession;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * State of the matrix checking step.
 *
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
@RequiredArgsConstructor
public final class MatrixCheckingStepSession implements StepSession {

    private static final String SESSION_KEY = "session";
    private static final String CHALLENGE_KEY = "challenge";

    /**
     * Session.
     */
    private final TanChallengeSession authenticationSession;

    /**
     * Current challenge.
     */
    private Optional<MatrixChallenge> currentChallenge = Optional.empty();

    /**
     * Updates the challenge.
     *
     * @param challenge the new challenge
     */
    public void updateChallenge(final MatrixChallenge challenge) {
        this.currentChallenge = Optional.of(challenge);
    }

    /**
     * Clears the current challenge.
     */
    public void clearChallenge() {
        this.currentChallenge = Optional.empty();
    }

    /**
     * @return {@code true} if there is a current challenge and response verification is expected
     */
    public boolean isExpectingResponseVerification() {
        return this.currentChallenge.isPresent();
    }

    /**
     * Converts this session into a mapified structure.
     *
     * @return the session as mapified structure
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(SESSION_KEY, authenticationSession.mapify())
                .putIfPresent(CHALLENGE_KEY, currentChallenge
                        .map(MatrixChallenge::mapify))
                .build();
    }

    /**
     * Creates a new session instance from a mapified structure.
     *
     * @param mapifiedSession mapified session
     * @return the instantiated session
     */
    public static MatrixCheckingStepSession demapify(final MapifiedValues mapifiedSession) {
        return new MatrixCheckingStepSession(
                mapifiedSession.demapifyValue(SESSION_KEY, TanChallengeSession::demapify),
                mapifiedSession.demapifyOptional(CHALLENGE_KEY, MatrixChallenge::demapify));
    }
}
