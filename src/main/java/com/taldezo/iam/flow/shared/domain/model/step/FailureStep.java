/*
 * Denies authentication whenever the step is initialized. It first writes a message with the user
 * and the configured error name to the signing log, and also to the helpdesk log when the user has
 * a known id. It then returns a failed result. Results come from a factory bound to the denying
 * factor, and the reported authentication method is the injected one. All providers are resolved
 * at call time, so error, user and method reflect the current flow state.
 */
package com.taldezo.iam.flow.shared.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.shared.application.configuration.step.FailureStepConfig;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.NonNull;

/**
 * Unconditionally fails authentication with the configured error code
 */
@LogicForConfig(FailureStepConfig.class)
public final class FailureStep implements AuthenticationMethodVerifyingFlowStep {

    /**
     * Resolved on each use; initialize reads it twice, once for the log message and once for the
     * failed result.
     */
    private final Provider<StepError> configuredStepError;
    private final Provider<AuthenticationMethod> authMethod;
    private final Provider<PrincipalInfo> user;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;

    @Inject
    FailureStep(@NonNull Provider<StepError> configuredStepError,
                       @NonNull Provider<AuthenticationMethod> authMethod,
                       @NonNull Provider<PrincipalInfo> user,
                       @NonNull SigningLogger signingLogger,
                       @NonNull HelpdeskLogger helpdeskLogger) {
        this.configuredStepError = configuredStepError;
        this.authMethod = authMethod;
        this.user = user;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
    }

    @Override
    public AuthenticationStepResult initialize() {
        // Logging runs before the result is built, so the abort is recorded for every failed
        // initialization.
        logFlowAborted();
        return stepResultFactory().fail(configuredStepError.get()).build();
    }

    private void logFlowAborted() {
        String message = String.format("Flow intentionally aborted for user '%s' due to the following reason: %s", displayUserId(),
                                       configuredStepError.get().name());
        signingLogger.log(message);
        // Helpdesk entries need a user id, so they are skipped for a principal with no known
        // identity while the signing log still gets the message.
        userId().ifPresent(id -> helpdeskLogger.log(id, message));
    }

    private Optional<UserId> userId() {
        return user.get().getKnownIdentity().map(UserIdentity::id);
    }

    private String displayUserId() {
        // For example, a principal without a known identity is logged as user '<unknown>'.
        return userId().map(UserId::toString).orElse("<unknown>");
    }

    @Override
    public String getDescription() {
        return "Failure Step";
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    /**
     * We return failure step results
     */
    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // Replaces the default factory so every result of this step, including the failure from
        // initialize, is attributed to the DENYING factor.
        return AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.DENYING);
    }
}
