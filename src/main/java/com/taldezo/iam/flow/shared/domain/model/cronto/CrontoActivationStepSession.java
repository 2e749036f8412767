/*
 * Holds the per-step state of a Cronto activation and converts it to and from MapifiedValues. The
 * activation mode is final, while the activation session and second challenge start empty and are
 * set as the phases progress. Lombok gives a public constructor taking only the mode and a private
 * all-args constructor that demapify uses.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation1Challenge;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import java.util.Optional;

import static lombok.AccessLevel.PRIVATE;

@RequiredArgsConstructor
@AllArgsConstructor(access = PRIVATE)
@FieldDefaults(level = PRIVATE, makeFinal = true)
@EqualsAndHashCode
@ToString
public final class CrontoActivationStepSession implements StepSession {

    /**
     * Keys shared by mapify and demapify; renaming one breaks reading sessions that were already
     * mapified.
     */
    private static final String ON_SCREEN_KEY = "onScreen";
    private static final String SESSION_KEY = "session";
    private static final String CHALLENGE_KEY = "challenge";

    /**
     * True: The intended way of activation is a simple on screen activation
     * False: An activation letter is required.
     */
    @Getter
    boolean isOnScreenActivation;

    @Getter
    @Setter
    @NonFinal
    Optional<CrontoActivationSession> activationSession = Optional.empty();

    @Getter
    @Setter
    @NonFinal
    Optional<CrontoActivationChallenge> activationChallenge = Optional.empty();

    /**
     * Serves as the phase marker: true only when a session exists and its first response is valid.
     */
    public boolean isFirstChallengeCompleted() {
        return activationSession.isPresent() && activationSession.get().isResponse1Valid();
    }

    /**
     * Letter mode throws FailureException; on screen, it calls get() on both Optionals, so it
     * throws NoSuchElementException if no session with a first challenge has been stored yet.
     */
    public CrontoActivation1Challenge getFirstActivationChallenge() {
        if (!isOnScreenActivation) {
            throw new FailureException("Letter required for activation");
        }

        return activationSession.get().getChallenge1().get();
    }

    /**
     * Empty session or challenge Optionals are left out of the map rather than stored.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues().put(ON_SCREEN_KEY, isOnScreenActivation)
            .putIfPresent(SESSION_KEY, activationSession
                .map(CrontoActivationSessionMapificationUtils::mapifyActivationSession))
            .putIfPresent(CHALLENGE_KEY, activationChallenge
                .map(CrontoActivationChallenge::mapify)).build();
    }

    /**
     * The on-screen flag is cast to Boolean and unboxed into the primitive field through the
     * private all-args constructor.
     */
    public static CrontoActivationStepSession demapify(MapifiedValues values) {
        return new CrontoActivationStepSession(
            (Boolean) values.get(ON_SCREEN_KEY),
            values.demapifyOptional(SESSION_KEY, CrontoActivationSessionMapificationUtils::demapifyActivationSession),
            values.demapifyOptional(CHALLENGE_KEY, CrontoActivationChallenge::demapify)
        );
    }
}
