/*
 * Holds the state of one combined username/password and FIDO step between requests. It tracks
 * which of the two results is active, an optional end-to-end encryption session fixed at
 * construction, and a FIDO challenge that can be saved only once. The active result starts as
 * PASSWORD, the two start methods switch it, and getActiveStepResultFactory turns it into a result
 * factory for the password factor or the CRAM_FIDO factor detail. mapify writes the state under
 * three keys, and demapify reads those keys back through the private constructor. saveChallenge,
 * or a restored challenge, must come before getChallenge.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.domain.model.fido.FidoChallengeSession;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import org.apache.commons.lang3.Validate;

public final class UsernamePasswordFidoStepSession
        implements
        FidoChallengeSession,
        E2eEncryptionStepSession {

    /**
     * Keys shared by mapify and demapify. Renaming one means values mapified under the old key are
     * no longer found by demapify.
     */
    private static final String ACTIVE_STEP_RESULT = "activeStepResult";
    private static final String OPTIONS_KEY = "options";
    private static final String EE2E_SESSION_KEY = "e2ee";

    /**
     * Defaults to PASSWORD, so a new session reports the password factor until
     * startFidoAuthentication is called.
     */
    private UsernamePasswordFidoStep.ActiveFidoPasswordStepResult activeStepResult =
            UsernamePasswordFidoStep.ActiveFidoPasswordStepResult.PASSWORD;
    /**
     * Set only by a constructor, so it stays the same for the life of the session object.
     */
    private final Optional<E2eEncryptionSession> e2eEncryptionSession;
    /**
     * Empty until saveChallenge is called or demapify restores a stored challenge.
     */
    private Optional<FidoPublicKeyCredentialRequestOptions> challenge = Optional.empty();

    @Override
    public Optional<E2eEncryptionSession> getE2eEncryptionSession() {
        return e2eEncryptionSession;
    }

    /**
     * The start methods only switch the active result and can be called in any order, as often as
     * needed. They do not touch the challenge.
     */
    public void startPasswordAuthentication() {
        this.activeStepResult = UsernamePasswordFidoStep.ActiveFidoPasswordStepResult.PASSWORD;
    }

    public void startFidoAuthentication() {
        this.activeStepResult = UsernamePasswordFidoStep.ActiveFidoPasswordStepResult.FIDO;
    }

    /**
     * The switch expression has no default, so adding a constant to ActiveFidoPasswordStepResult
     * fails compilation until a case is added here.
     */
    public AuthenticationStepResultFactory getActiveStepResultFactory() {
        return switch (activeStepResult) {
            case PASSWORD -> AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.PASSWORD);
            case FIDO -> AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.CRAM_FIDO);
        };
    }

    public UsernamePasswordFidoStep.ActiveFidoPasswordStepResult getActiveStepResult() {
        return activeStepResult;
    }

    @Override
    public FidoPublicKeyCredentialRequestOptions getChallenge() {
        // Throws FailureException when no challenge has been saved in this session or restored by
        // demapify.
        return challenge.orElseThrow(() -> new FailureException("Challenge should have been initialized"));
    }

    @Override
    public void saveChallenge(FidoPublicKeyCredentialRequestOptions options) {
        // Validate.isTrue throws IllegalArgumentException if a challenge is already present. A
        // second save therefore fails instead of replacing the first, and this includes a
        // challenge restored by demapify.
        Validate.isTrue(challenge.isEmpty(), "challenge can only be set once");
        challenge = Optional.of(options);
    }

    public MapifiedValues mapify() {
        Mapifier mapifier = Mapifier.getInstance();
        // The active result is always written. The challenge and the encryption session are
        // written only when present, which is why demapify reads those two as optional values.
        return MapifiedValuesBuilder.mapifiedValues()
                .put(ACTIVE_STEP_RESULT, mapifier.mapify(this.getActiveStepResult()))
                .putIfPresent(OPTIONS_KEY, challenge.map(FidoPublicKeyCredentialRequestOptions::mapify))
                .putIfPresent(EE2E_SESSION_KEY, e2eEncryptionSession.map(mapifier::mapify))
                .build();
    }

    /**
     * Reverses mapify. The active result is read as a required value because mapify always writes
     * it. The arguments follow the private constructor's order (result, encryption session,
     * challenge), not the order in which mapify puts the keys.
     */
    public static UsernamePasswordFidoStepSession demapify(final MapifiedValues values) {
        Mapifier mapifier = Mapifier.getInstance();
        return new UsernamePasswordFidoStepSession(
                values.demapifyValue(ACTIVE_STEP_RESULT, mapifier::demapify),
                values.demapifyOptional(EE2E_SESSION_KEY, mapifier::demapify),
                values.demapifyOptional(OPTIONS_KEY, FidoPublicKeyCredentialRequestOptions::demapify)
        );
    }

    @SuppressFBWarnings(justification = "generated code")
    public UsernamePasswordFidoStepSession(Optional<E2eEncryptionSession> e2eEncryptionSession) {
        this.e2eEncryptionSession = e2eEncryptionSession;
    }
    @SuppressFBWarnings(justification = "generated code")
    private UsernamePasswordFidoStepSession(UsernamePasswordFidoStep.ActiveFidoPasswordStepResult activeStepResult, Optional<E2eEncryptionSession> e2eEncryptionSession, Optional<FidoPublicKeyCredentialRequestOptions> challenge) {
        this.activeStepResult = activeStepResult;
        this.e2eEncryptionSession = e2eEncryptionSession;
        this.challenge = challenge;
    }
}
