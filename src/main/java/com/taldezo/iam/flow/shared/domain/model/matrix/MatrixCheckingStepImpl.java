/*
 * Runs the matrix card or index list check by exchanging credentials with a MatrixAuthenticator
 * across step calls. initialize sends only the user name. Every authenticator result goes through
 * MatrixCheckingResultMapper, which stores or clears the pending challenge in
 * MatrixCheckingStepSession and builds the step result. checkResponse and getCurrentChallenge both
 * need a pending challenge in that session. checkResponse turns the user's answers into one
 * credential and calls the authenticator again. getCurrentChallenge only reads the stored
 * challenge back.
 */
package com.taldezo.iam.flow.shared.domain.model.matrix;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.MatrixAuthenticator;
import com.taldezo.iam.core.misc.impl.authen.credential.UserCredentialImpl;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.matrix.CommonMatrixCheckingStepConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import lombok.Builder;

@LogicForConfig(CommonMatrixCheckingStepConfig.class)
@Builder
public class MatrixCheckingStepImpl implements MatrixCheckingStep {

    public static final String TAN_CHALLENGE_AUTHENTICATOR = "tan_challenge_authenticator";

    /**
     * Each dependency is a Provider resolved with get() at the point of use, not in the
     * constructor.
     */
    private final Provider<MatrixAuthenticator> authenticator;
    private final Provider<AuthenticationMethod> authMethod;
    private final Provider<UserPrincipal> principal;
    private final Provider<CurrentLocale> locale;
    private final Provider<MatrixCheckingStepSession> stepSession;

    @Inject
    public MatrixCheckingStepImpl(Provider<MatrixAuthenticator> authenticator, Provider<AuthenticationMethod> authMethod,
            Provider<UserPrincipal> principal, Provider<CurrentLocale> locale,
            Provider<MatrixCheckingStepSession> stepSession) {
        this.authenticator = authenticator;
        this.authMethod = authMethod;
        this.principal = principal;
        this.locale = locale;
        this.stepSession = stepSession;
    }

    @Override
    public AuthenticationStepResult initialize() {
        // The first credential carries no answers. The result is mapped like any other, so a
        // challenge result is stored in the session and keeps the step waiting for a response.
        UserCredential credential = new UserCredentialImpl(principal.get().getName());
        credential.setDisplayLanguage(locale.get().getLanguage());
        return callAuthenticator(credential);
    }

    @Override
    public Optional<StepSession> createSession() {
        // The wrapped authentication session is the one callAuthenticator passes back to the
        // authenticator on every getNextResult call.
        return Optional.of(new MatrixCheckingStepSession(authenticator.get().getAuthenticationSession()));
    }

    @Override
    public AuthenticationStepResult getCurrentChallenge() {
        // Returns a failure result rather than throwing when no challenge is pending.
        if (!stepSession.get().isExpectingResponseVerification()) {
            return stepResultFactory().failDueToUnexpectedCall("no current matrix challenge").build();
        }
        return stepResultFactory().stay(MatrixCheckingStepActions.MATRIX_RESPONSE_REQUIRED)
                .resultData(stepSession.get().getCurrentChallenge().orElseThrow())
                .build();
    }

    @Override
    public AuthenticationStepResult checkResponse(List<MatrixChallengeResponse> responses) {
        if (!stepSession.get().isExpectingResponseVerification()) {
            return stepResultFactory().failDueToUnexpectedCall("no matrix check expected").build();
        }
        // The answers are ordered by these labels. For expected ["B2","D4"] and responses
        // (D4,"7"),(B2,"3"), the credential is "3 7". Missing labels are skipped with a warning,
        // and extra ones are ignored.
        List<String> expectedCoordinates = stepSession.get().getCurrentChallenge().orElseThrow().getChallenges();
        return callAuthenticator(
                MatrixCheckingResultMapper.mapResponsesToCredential(responses, expectedCoordinates, locale.get()));
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    @Override
    public String getDescription() {
        return "Matrix Card or Index List Authentication Step";
    }

    /**
     * Shared by initialize and checkResponse. The mapper updates the session before the result is
     * built. Checked authenticator errors are rethrown as FailureException, so callers must not
     * declare or catch them.
     */
    private AuthenticationStepResult callAuthenticator(Credential credential) {
        try {
            AuthenticationResult authResult = authenticator.get().getNextResult(
                    stepSession.get().getAuthenticationSession(),
                    credential,
                    principal.get().userOptional());
            return MatrixCheckingResultMapper.mapResultAndUpdateSession(
                    authResult,
                    stepSession.get(),
                    stepResultFactory());
        } catch (AuthenticatorException e) {
            throw new FailureException("Exception while calling matrix authenticator", e);
        }
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // A new factory for the matrix factor detail is created on each call, and every result of
        // this step is built from it.
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.CRAM_MATRIX);
    }
}
