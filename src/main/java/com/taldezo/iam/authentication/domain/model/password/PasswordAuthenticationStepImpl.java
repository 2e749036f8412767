/*
 * Checks a password for a user whose identity the flow already knows. createSession asks the
 * authentication service for a new end-to-end encryption session and wraps it in a
 * PasswordAuthenticationStepSession. initialize asks the client for a password and, when the step
 * session holds an encryption session, exposes its public encryption information to the client.
 * checkPassword looks up the known identity and delegates the check to the step service. Both
 * initialize and checkPassword throw FailureException when no identity is known, because each goes
 * through userIdentity first.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.application.configuration.password.PasswordAuthenticationStepConfig;
import com.taldezo.iam.authentication.domain.service.password.UsernamePasswordAuthenticationStepService;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.e2ee.PublicE2eEncryptionInformation;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationService;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Password authentication for a user whose identity is already known in the flow.
 */
@LogicForConfig(PasswordAuthenticationStepConfig.class)
public final class PasswordAuthenticationStepImpl implements PasswordAuthenticationStep {

    private final Provider<UsernamePasswordAuthenticationService> authenticationService;
    private final Provider<PrincipalInfo> principalInfo;
    private final Provider<E2eEncryptionStepSession> stepSession;
    private final Provider<AuthenticationMethod> authMethod;
    private final Provider<AuthenticationStepResultFactory> stepResultFactory;
    private final Provider<UsernamePasswordAuthenticationStepService> stepService;

    @Inject
    @Builder
    public PasswordAuthenticationStepImpl(@NonNull Provider<UsernamePasswordAuthenticationService> authenticationService,
                                          @NonNull Provider<PrincipalInfo> principalInfo,
                                          @NonNull Provider<E2eEncryptionStepSession> stepSession,
                                          @NonNull Provider<AuthenticationMethod> authMethod,
                                          Provider<AuthenticationStepResultFactory> stepResultFactory,
                                          Provider<UsernamePasswordAuthenticationStepService> stepService) {
        this.authenticationService = authenticationService;
        this.principalInfo = principalInfo;
        this.stepSession = stepSession;
        this.authMethod = authMethod;
        this.stepResultFactory = stepResultFactory;
        this.stepService = stepService;
    }

    /**
     * Each call opens a new encryption session. The service's Optional is stored as is, so the
     * step session may hold no encryption session.
     */
    public Optional<StepSession> createSession() {
        return Optional.of(new PasswordAuthenticationStepSession(authenticationService.get()
                        .createNewE2eEncryptionSession()));
    }

    @Override
    public AuthenticationStepResult initialize() {
        // The identity itself is discarded; the call is made only so that initialize throws
        // FailureException when no identity is known.
        userIdentity(); // just check if the user identity is known
        // The builder is kept in a variable so the optional encryption attribute can be added
        // before build.
        AuthenticationStepResultBuilder stepResultBuilder =
                stepResultFactory().stay(PasswordStepActions.PASSWORD_ONLY_REQUIRED);
        Optional<PublicE2eEncryptionInformation> e2eEncryptionInformation =
                publicE2eEncryptionInformation(stepSession.get());
        // Clients read the public encryption information under the key "e2eEncryptionInformation".
        // The key is left out entirely when the step session has no encryption session.
        e2eEncryptionInformation.ifPresent(e2eeInformation -> stepResultBuilder.addAdditionalAttribute(
                "e2eEncryptionInformation", e2eeInformation));
        return stepResultBuilder.build();
    }

    @Override
    public AuthenticationStepResult checkPassword(Password password) {
        UserIdentity userIdentity = userIdentity();

        // withoutInternalResultData drops internal result data from the service's builder before
        // the result is built and returned.
        return stepService.get().checkPassword(userIdentity, password)
                .withoutInternalResultData()
                .build();
    }

    /**
     * Maps an absent encryption session to an empty Optional; otherwise returns that session's
     * public encryption information.
     */
    private static Optional<PublicE2eEncryptionInformation> publicE2eEncryptionInformation(
            E2eEncryptionStepSession e2eEncryptionStepSession) {
        return e2eEncryptionStepSession.getE2eEncryptionSession()
                .map(E2eEncryptionSession::getPublicEncryptionInformation);
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // The factory is resolved on each call through its provider.
        return stepResultFactory.get();
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    public String getDescription() {
        return "Password Authentication Step (no Username)";
    }

    private UserIdentity userIdentity() {
        // Every identity-dependent path goes through here, so a flow without a known identity
        // always fails with this FailureException.
        return principalInfo.get().getKnownIdentity()
                .orElseThrow(() -> new FailureException("User identity must be known to check password"));
    }

}
