/*
 * Holds the state of a user-identifying step that runs either as username entry or as FIDO
 * authentication, together with the FIDO request options issued for it. The start methods switch
 * the active result, and getActiveStepResultFactory maps that result to the username factor or to
 * the CRAM_FIDO factor detail. The challenge can be written only once, and saveChallenge must run
 * before getChallenge can succeed. mapify and demapify convert the whole state to and from
 * MapifiedValues, so a session can be written out and rebuilt with the same active result and
 * challenge.
 */
package com.taldezo.iam.authentication.domain.model.identification;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.domain.model.fido.FidoChallengeSession;
import com.taldezo.iam.authentication.domain.model.identification.UserIdentifyingFidoStep.ActiveFidoUserIdentifyingStepResult;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import org.apache.commons.lang3.Validate;

import static com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory.forFactor;
import static com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory.forFactorDetail;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

public final class UserIdentifyingFidoStepSession implements FidoChallengeSession, StepSession {

    /**
     * Both mapify and demapify use this key, so changing it stops earlier mapified values from
     * being read back.
     */
    private static final String ACTIVE_STEP_RESULT = "activeStepResult";
    private static final String OPTIONS_KEY = "options";

    /**
     * A new session starts in username identification until startFidoAuthentication is called.
     */
    private ActiveFidoUserIdentifyingStepResult activeStepResult = ActiveFidoUserIdentifyingStepResult.USERNAME;
    /**
     * Empty until saveChallenge runs, and kept as an Optional so that mapify can leave the options
     * key out.
     */
    private Optional<FidoPublicKeyCredentialRequestOptions> challenge = Optional.empty();

    public ActiveFidoUserIdentifyingStepResult getActiveStepResult() {
        return activeStepResult;
    }

    public void startUsernameIdentification() {
        activeStepResult = ActiveFidoUserIdentifyingStepResult.USERNAME;
    }

    public void startFidoAuthentication() {
        activeStepResult = ActiveFidoUserIdentifyingStepResult.FIDO;
    }

    /**
     * The switch expression covers every enum constant without a default branch, so a new constant
     * in ActiveFidoUserIdentifyingStepResult causes a compile error here until it is mapped.
     */
    public AuthenticationStepResultFactory getActiveStepResultFactory() {
        return switch (activeStepResult) {
            case USERNAME -> forFactor(KnownAuthenticationFactor.USERNAME);
            case FIDO -> forFactorDetail(KnownAuthenticationFactorDetail.CRAM_FIDO);
        };
    }

    // Implementation of FidoChallengeSession

    @Override
    public FidoPublicKeyCredentialRequestOptions getChallenge() {
        // Fails with FailureException if saveChallenge has not run yet, or if the session was
        // demapified from values that had no options key.
        return challenge.orElseThrow(() -> new FailureException("Challenge should have been initialized"));
    }

    @Override
    public void saveChallenge(FidoPublicKeyCredentialRequestOptions options) {
        // A second call throws IllegalArgumentException, and nothing here clears the challenge;
        // startUsernameIdentification also leaves it unchanged.
        Validate.isTrue(challenge.isEmpty(), "challenge can only be set once");
        challenge = Optional.of(options);
    }

    public MapifiedValues mapify() {
        Mapifier mapifier = Mapifier.getInstance();
        // The options entry is written only when a challenge exists, which matches the
        // demapifyOptional read in demapify.
        return mapifiedValues()
                .put(ACTIVE_STEP_RESULT, mapifier.mapify(activeStepResult))
                .putIfPresent(OPTIONS_KEY, challenge.map(FidoPublicKeyCredentialRequestOptions::mapify))
                .build();
    }

    /**
     * The active step result is read as a required value and the options as an optional one. The
     * private constructor takes the challenge directly, so the write-once check in saveChallenge
     * is not applied here.
     */
    public static UserIdentifyingFidoStepSession demapify(MapifiedValues values) {
        Mapifier mapifier = Mapifier.getInstance();
        return new UserIdentifyingFidoStepSession(
                values.demapifyValue(ACTIVE_STEP_RESULT, mapifier::demapify),
                values.demapifyOptional(OPTIONS_KEY, FidoPublicKeyCredentialRequestOptions::demapify));
    }

    /**
     * Creates a fresh session with the USERNAME default and no challenge.
     */
    @SuppressFBWarnings(justification = "generated code")
    public UserIdentifyingFidoStepSession() {
    }

    /**
     * Used by demapify to restore both fields exactly as they were mapified.
     */
    @SuppressFBWarnings(justification = "generated code")
    private UserIdentifyingFidoStepSession(final ActiveFidoUserIdentifyingStepResult activeStepResult, final Optional<FidoPublicKeyCredentialRequestOptions> challenge) {
        this.activeStepResult = activeStepResult;
        this.challenge = challenge;
    }

}
