/*
 * Performs HTTP Basic authentication by extracting credentials from the request and handing them
 * to a username/password step, which does the actual check. initialize prepares that delegate and
 * asks the client for an access call. access reads the Basic header using the configured charset.
 * A missing header, or wrong credentials, become a retryable NOT_AUTHORIZED result carrying
 * not-authorized data built from the configured realm. Session creation and the result factory
 * also come from the delegate, so both steps build results and sessions the same way.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.authentication.api.domain.model.password.UsernamePasswordAuthenticationStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.application.configuration.password.HttpBasicAuthenticationStepConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.service.credential.HttpBasicAuthExtractor;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.domain.model.result.NotAuthorizedData;
import com.taldezo.iam.flow.shared.domain.model.step.access.AccessFlowStep;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Access step that provides Basic HTTP Authentication against Username+Password.
 */
@LogicForConfig(HttpBasicAuthenticationStepConfig.class)
public final class BasicAuthStep implements IdentityProvidingFlowStep, AuthenticationFlowStep, AccessFlowStep {

    private final Provider<UsernamePasswordAuthenticationStep> passwordStep;
    private final Provider<AuthenticationMethod> authMethod;
    private final Provider<HttpBasicAuthenticationStepConfig> config;
    private final Provider<BasicAuthExtractor> basicAuthExtractor;

    @Inject
    public BasicAuthStep(Provider<UsernamePasswordAuthenticationStep> passwordStep,
                         Provider<AuthenticationMethod> authMethod, Provider<HttpBasicAuthenticationStepConfig> config,
                         Provider<BasicAuthExtractor> basicAuthExtractor) {
        this.passwordStep = passwordStep;
        this.authMethod = authMethod;
        this.config = config;
        this.basicAuthExtractor = basicAuthExtractor;
    }

    @Override
    public AuthenticationStepResult initialize() {
        // The delegate's own result is discarded. This step always answers by staying on
        // ACCESS_CALL_REQUIRED, so the client must call access next.
        passwordStep.get().initialize();
        return stepResultFactory()
                .stay(AccessStepActions.ACCESS_CALL_REQUIRED).build();
    }

    @Override
    public AuthenticationStepResult access() {
        // The configured charset decides how the header's credentials are turned into text. An
        // empty Optional means no Basic credentials could be extracted.
        Optional<HttpBasicAuthExtractor.BasicAuthHeader> basicAuthHeader =
                basicAuthExtractor.get().extractBasicAuthHeader(config.get().getCharset());

        if (basicAuthHeader.isEmpty()) {
            // A missing header is explicitly marked isFailedFactor(false), whereas the
            // wrong-credentials branch below leaves this flag unset.
            return stepResultFactory()
                    .failRetry(GenericStepError.NOT_AUTHORIZED, AccessStepActions.ACCESS_CALL_REQUIRED)
                    .resultData(notAuthorized()).isFailedFactor(false).build();
        }

        // The username is a wrapped value and is unwrapped with getValue. The password is passed
        // on as extracted.
        AuthenticationStepResult result =
                passwordStep.get().checkPassword(basicAuthHeader.get().username().getValue(),
                        basicAuthHeader.get().password());

        // Only USERNAME_PASSWORD_WRONG is rewritten into NOT_AUTHORIZED with realm data. A
        // success, or any other error from the delegate, is returned unchanged below.
        if (result.hasError(UsernamePasswordAuthenticationStep.UsernamePasswordStepErrors.USERNAME_PASSWORD_WRONG)) {
            return stepResultFactory()
                    .failRetry(GenericStepError.NOT_AUTHORIZED, AccessStepActions.ACCESS_CALL_REQUIRED)
                    .resultData(notAuthorized()).build();
        }

        return result;
    }

    private StepResultData notAuthorized() {
        // The realm is read from the configuration on each call, not cached.
        return NotAuthorizedData.basicAuthentication(config.get().getRealm());
    }

    /**
     * Delegating here keeps the session in the form the delegate step uses for its own password
     * check.
     */
    public Optional<StepSession> createSession() {
        return passwordStep.get().createSession();
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    public String getDescription() {
        return "HTTP Basic Authentication Step";
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // Assumes the delegate's factory is an AuthenticationStepResultFactory; any other type
        // makes this cast throw ClassCastException.
        return (AuthenticationStepResultFactory) passwordStep.get().stepResultFactory();
    }
}
