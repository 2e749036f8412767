/*
 * Runs the username/password step of an authentication flow. initialize asks for the password and,
 * when the step session holds an end-to-end encryption session, attaches its public information to
 * the result. checkPassword first identifies the user from the given username. If that fails, it
 * builds a failure result and never checks the password. Otherwise it passes password checking to
 * the step service. Every collaborator is held as a Provider and resolved on each call, so a call
 * sees whatever instance the provider supplies at that time.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.authentication.api.domain.model.password.UsernamePasswordAuthenticationStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordAuthenticationStepConfig;
import com.taldezo.iam.authentication.domain.service.password.UsernamePasswordAuthenticationStepService;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.e2ee.PublicE2eEncryptionInformation;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationService;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.NonNull;

/**
 * Binds this logic to UsernamePasswordAuthenticationStepConfig, so the step is driven by that
 * configuration type.
 */
@LogicForConfig(UsernamePasswordAuthenticationStepConfig.class)
public final class UsernamePasswordAuthenticationStepImpl
        implements UsernamePasswordAuthenticationStep, IdentityProvidingFlowStep {

    @NonNull
    private final Provider<UsernamePasswordAuthenticationService> authenticationService;

    @NonNull
    private final Provider<IdentityProvidingService> identificationService;

    @NonNull
    private final Provider<E2eEncryptionStepSession> stepSession;

    @NonNull
    private final Provider<AuthenticationMethod> authMethod;

    @NonNull
    private final Provider<HelpdeskLogger> helpdeskLogger;

    private final Provider<AuthenticationStepResultFactory> stepResultFactory;

    private final Provider<UsernamePasswordAuthenticationStepService> stepService;

    @Inject
    @lombok.Builder
    public UsernamePasswordAuthenticationStepImpl(
            @NonNull final Provider<UsernamePasswordAuthenticationService> authenticationService,
            @NonNull final Provider<IdentityProvidingService> identificationService,
            @NonNull final Provider<UserDependentFlowSession> flowSession,
            @NonNull final Provider<E2eEncryptionStepSession> stepSession,
            @NonNull final Provider<AuthenticationMethod> authMethod,
            @NonNull final Provider<HelpdeskLogger> helpdeskLogger,
            final Provider<AuthenticationStepResultFactory> stepResultFactory,
            final Provider<UsernamePasswordAuthenticationStepService> stepService) {
        this.authenticationService = authenticationService;
        this.identificationService = identificationService;
        this.stepSession = stepSession;
        this.authMethod = authMethod;
        this.helpdeskLogger = helpdeskLogger;
        this.stepResultFactory = stepResultFactory;
        this.stepService = stepService;
    }

    @Override
    public AuthenticationStepResult initialize() {
        // The default outcome is to stay on this step with PASSWORD_REQUIRED as the next action.
        AuthenticationStepResultBuilder builder =
                stepResultFactory()
                        .stay(UsernamePasswordStepActions.PASSWORD_REQUIRED);

        // The attribute is added only when an encryption session exists, so a flow without one
        // gets a plain stay result.
        Optional<PublicE2eEncryptionInformation> e2eEncryptionInformation =
                publicE2eEncryptionInformation(stepSession.get());
        e2eEncryptionInformation.ifPresent(e2eeInformation ->
                builder.addAdditionalAttribute("e2eEncryptionInformation", e2eeInformation));

        return builder.build();
    }

    @Override
    public AuthenticationStepResult checkPassword(final String providedUsername,
            final Password password) {
        // Identification comes before any password work, so an unidentifiable username never
        // reaches the password check.
        IdentificationResult identifyResult = identificationService.get()
                .tryIdentify(ProvidedUsername.providedUsernameOf(providedUsername));

        Optional<UserIdentity> optionalUserIdentity = identifyResult.getUserIdentity();

        if (identifyResult.isFailure()) {

            // orElseThrow relies on isFailure() implying that a failure object is present; if it
            // is absent this throws NoSuchElementException.
            var failure = identifyResult.getFailure().orElseThrow();

            // A failure can still carry a resolved identity, for example a known user who fails
            // validation; only then can the helpdesk entry be tied to a user id.
            optionalUserIdentity
                    .ifPresent(userId ->
                            helpdeskLogger.get().log(userId.id(),
                                    "User validation failed, not checking password: " + failure.error() + ".")
                    );

            // The failed attempt is recorded even though no password was compared.
            authenticationService.get().handleFailedPasswordCheck();

            // The converter maps the identification failure into a builder, with PASSWORD_REQUIRED
            // as the action to return to.
            AuthenticationStepResultBuilder builder = IdentificationResultConverter.convertToAuthStepResult(
                    failure,
                    stepResultFactory(),
                    UsernamePasswordStepActions.PASSWORD_REQUIRED);

            // The encryption information is reattached so that a retry can still use the same
            // public encryption data.
            Optional<PublicE2eEncryptionInformation> e2eEncryptionInformation =
                    publicE2eEncryptionInformation(stepSession.get());
            e2eEncryptionInformation.ifPresent(e2eeInformation ->
                    builder.addAdditionalAttribute("e2eEncryptionInformation", e2eeInformation));

            // For an invalid or unknown username, the converted error is replaced by
            // USERNAME_PASSWORD_WRONG with FAIL_RETRY. These cases then read as a wrong password
            // and do not reveal whether the username exists. Other identification errors keep the
            // converted result unchanged.
            if (identifyResult.hasErrorIn(
                    IdentificationResult.IdentificationFailure.IdentificationError.USERNAME_INVALID,
                    IdentificationResult.IdentificationFailure.IdentificationError.USER_NOT_FOUND)) {
                // overwrite error ids with password wrong
                builder
                        .error(UsernamePasswordStepErrors.USERNAME_PASSWORD_WRONG)
                        .isFailedFactor(true)
                        .type(StepResult.StepResultType.FAIL_RETRY)
                        .nextAction(UsernamePasswordStepActions.PASSWORD_REQUIRED);
            }

            return builder.build();
        }

        // This assumes a successful identification always carries an identity; if it does not,
        // orElseThrow throws NoSuchElementException.
        UserIdentity userIdentity = optionalUserIdentity.orElseThrow();
        // The step service verifies the password against the identified user and supplies the
        // builder for the final result.
        AuthenticationStepResultBuilder awaitBuilder = stepService.get().checkPassword(userIdentity, password);
        return awaitBuilder.build();
    }

    /**
     * Returns empty when the step session has no encryption session; otherwise returns only the
     * public part of that session.
     */
    private static Optional<PublicE2eEncryptionInformation> publicE2eEncryptionInformation(
            E2eEncryptionStepSession e2eEncryptionStepSession) {
        return e2eEncryptionStepSession.getE2eEncryptionSession()
                .map(E2eEncryptionSession::getPublicEncryptionInformation);
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    @Override
    public Optional<StepSession> createSession() {
        // Each new step session gets a freshly created encryption session from the authentication
        // service.
        return Optional.of(new UsernamePasswordAuthenticationStepSession(
                authenticationService.get().createNewE2eEncryptionSession()));
    }

    public String getDescription() {
        return "Username/Password Authentication Step";
    }

    /**
     * Resolves the provider on every call and also serves the interface method used by initialize
     * and checkPassword.
     */
    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        return stepResultFactory.get();
    }

}
