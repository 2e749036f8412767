/*
 * Runs a password change authentication step. createSession builds the step session state: the
 * configured limit of old-password attempts and an optional E2E encryption session. initialize and
 * every retry result carry that session's public encryption information. changePassword hands the
 * passwords to PasswordChangeService and maps the outcome to success, a retry or a final failure,
 * counting old-password and decryption failures in the step session. Each collaborator is a
 * Provider resolved with get() at the moment it is used, not when the step is built. The
 * one-argument changePassword reads the old password from a flow session attribute and then takes
 * the same path.
 */
package com.taldezo.iam.flow.shared.domain.model.password;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.PasswordChangeResult;
import com.taldezo.iam.common.domain.model.password.event.UserPasswordEventFactory;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.password.PasswordChangeStepConfig;
import com.taldezo.iam.flow.shared.domain.service.password.PasswordChangeService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.elog.api.LogTypes.CONFIGURATION_ERROR;
import static com.taldezo.iam.flow.shared.domain.model.password.PasswordChangeStep.PasswordChangeStepErrors.EXISTING_PASSWORD_WRONG;
import static com.taldezo.iam.flow.shared.domain.model.password.PasswordChangeStep.PasswordChangeStepErrors.PASSWORD_POLICY_VIOLATED;
import static java.util.Objects.requireNonNull;

@LogicForConfig(PasswordChangeStepConfig.class)
@Builder
public class PasswordChangeStepImpl implements PasswordChangeStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(PasswordChangeStepImpl.class);

    private final Provider<UserDependentFlowSession> flowSession;
    private final Provider<FlowAttributeService> flowAttributes;
    private final Provider<PrincipalInfo> user;
    private final Provider<PasswordChangeStepSession> stepSession;
    private final Provider<PasswordChangeService> service;
    private final Provider<PasswordChangeSettings> settings;
    private final Provider<HelpdeskLogger> helpdeskLogger;
    private final Provider<UserPasswordEventFactory> eventFactory;
    private final Provider<UserSessionTokenService> userSessionTokenService;

    @Inject
    public PasswordChangeStepImpl(Provider<UserDependentFlowSession> flowSession, Provider<FlowAttributeService> flowAttributes,
                                  Provider<PrincipalInfo> user, Provider<PasswordChangeStepSession> stepSession,
                                  Provider<PasswordChangeService> service, Provider<PasswordChangeSettings> settings,
                                  Provider<HelpdeskLogger> helpdeskLogger, Provider<UserPasswordEventFactory> eventFactory,
                                  Provider<UserSessionTokenService> userSessionTokenService) {
        this.flowSession = flowSession;
        this.flowAttributes = flowAttributes;
        this.user = user;
        this.stepSession = stepSession;
        this.service = service;
        this.settings = settings;
        this.helpdeskLogger = helpdeskLogger;
        this.eventFactory = eventFactory;
        this.userSessionTokenService = userSessionTokenService;
    }

    @Override
    public Optional<StepSession> createSession() {
        // An empty value means no limit: oldPasswordAttemptsExceeded then never returns true.
        Optional<Integer> oldPasswordAttempts = settings().getOldPasswordAttempts();
        // The service may return an empty session, and then no E2E metadata is added to any
        // result.
        Optional<E2eEncryptionSession> e2eEncryptionSession = service.get().createNewE2eEncryptionSession(settings().getE2eEncryptionUseCase());

        return Optional.of(new PasswordChangeStepSession(oldPasswordAttempts, e2eEncryptionSession));
    }

    @Override
    public AuthenticationStepResult initialize() {
        // A stay result keeps the flow on this step under the configured step action.
        AuthenticationStepResultBuilder builder = stepResultFactory().stay(settings().getStepAction());
        addE2eEncryptionMetadataToStepResult(builder);
        return builder.build();
    }

    @Override
    public AuthenticationStepResult changePassword(Password oldPassword, Password newPassword) {
        requireNonNull(oldPassword, "old password must be provided");

        // A known user identity is required; an anonymous principal ends with a FailureException
        // instead of a step result.
        UserIdentity userIdentity = user.get().getKnownIdentity()
                                        .orElseThrow(() -> new FailureException("User must be known to change password"));

        PasswordChangeResult result = service.get().changePassword(userIdentity, oldPassword, newPassword);
        // On success the work runs in this order: helpdesk log entry, password changed event,
        // session token handling for the user, red flag removal, storing the new password, and
        // then the success result.
        if (result.isSuccessful()) {
            helpdeskLogger.get().log(userIdentity.id(), passwordChangedLogStatement());
            eventFactory.get().publishPasswordChangedEvent(userIdentity.id());
            userSessionTokenService.get().handlePasswordChange(userIdentity.id());

            settings().getRedFlag().ifPresent(redFlag -> flowSession.get().takeDownRedFlag(redFlag));

            rememberPassword(newPassword);
            return stepResultFactory().success().build();
        } else {
            // The attempt limit is checked before the failure reason. Once the limit is reached,
            // every later failure ends the step with EXISTING_PASSWORD_WRONG, even a policy
            // violation. With a limit of 3, three wrong old passwords give retries and raise
            // attempts to 3, and the fourth failure fails the step.
            if (stepSession.get().oldPasswordAttemptsExceeded()) {
                return stepResultFactory().fail(EXISTING_PASSWORD_WRONG).build();
            } else if (result.isOldPasswordWrong()) {
                stepSession.get().increaseAttempts();
                return failRetry(EXISTING_PASSWORD_WRONG);
            } else if (result.isDecryptionFailed()) {
                stepSession.get().increaseAttempts();
                return failRetry(GenericStepError.DECRYPTION_FAILED);
            } else {
                // Policy violations do not raise the attempt count.
                return failRetryPolicyViolated(result.getPolicyViolations());
            }
        }
    }

    /**
     * The action is compared by enum name, so any action whose name is MANDATORY_PASSWORD_CHANGE
     * is logged as mandatory, and every other action as voluntary.
     */
    private String passwordChangedLogStatement() {
        return String.format("Successfully changed password upon %s change",
                             settings().getStepAction().name().equals(MandatoryPasswordChangeStepActions.MANDATORY_PASSWORD_CHANGE.name())
                             ? "mandatory"
                             : "voluntary");
    }

    @Override
    public AuthenticationStepResult changePassword(Password newPassword) {
        // When configuration requires the old password, this variant cannot supply one. It returns
        // a retry with EXISTING_PASSWORD_WRONG without counting an attempt.
        if (settings().isOldPasswordRequired()) {
            return failRetry(EXISTING_PASSWORD_WRONG);
        } else {
            // An empty lookup has already been logged by authenticationPassword, so the
            // FailureException only ends the call.
            Password oldPassword = authenticationPassword().orElseThrow(() -> new FailureException("Old password required but missing. " +
                                                                                                         "Configuration error?"));
            return changePassword(oldPassword, newPassword);
        }
    }

    /**
     * Returns empty, after logging, when no attribute key is configured, when E2E encryption is
     * active, or when the flow attribute holds no password under the key.
     */
    private Optional<Password> authenticationPassword() {
        Optional<PasswordAttributeKey> key = settings().getPasswordAttributeName().map(PasswordAttributeKey::new);
        if (key.isEmpty()) {
            LOG.error(CONFIGURATION_ERROR, "Cannot retrieve old password from flow " + "session attribute: no password attribute key " +
                    "configured");
            return Optional.empty();
        }
        if (getE2eEncryptionSession().isPresent()) {
            LOG.warn(CONFIGURATION_ERROR, "Not retrieving old password from flow session attribute because E2E encryption is active.");
            return Optional.empty();
        }

        var password = flowAttributes.get().findAttribute(PasswordFlowSessionAttribute.class)
                                     .flatMap(attr -> attr.findPassword(key.get()));
        if (password.isEmpty()) {
            LOG.error(CONFIGURATION_ERROR, "Authentication password not present in flow attribute " + quote(key.get().getKey()));
        }
        return password;
    }

    /**
     * With E2E active and a key configured, the new password is not stored and only a warning is
     * logged. In every other case FlowPasswordUtils receives the possibly empty attribute name.
     */
    private void rememberPassword(Password newPassword) {
        Optional<String> passwordAttributeName = settings().getPasswordAttributeName();
        if (getE2eEncryptionSession().isPresent() && passwordAttributeName.isPresent()) {
            LOG.warn(CONFIGURATION_ERROR, "A Password Attribute Key was configured despite E2E encryption being active at the same time. Encrypted passwords cannot be stored in the session.");
        }
        else {
            FlowPasswordUtils.rememberPassword(newPassword, passwordAttributeName, this.flowSession.get());
        }
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return settings().getAuthenticationMethod();
    }

    @Override
    public String getDescription() {
        return settings().getDescription();
    }

    private PasswordChangeSettings settings() {
        return this.settings.get();
    }

    /**
     * Each retry also reports the failed change to the service before the E2E metadata is
     * attached.
     */
    private AuthenticationStepResult failRetry(StepError error) {
        AuthenticationStepResultBuilder builder = stepResultFactory().failRetry(error, settings().getStepAction());

        service.get().handleFailedPasswordChange();
        addE2eEncryptionMetadataToStepResult(builder);

        return builder.build();
    }

    private AuthenticationStepResult failRetryPolicyViolated(List<PasswordPolicyViolation> violations) {
        // isFailedFactor(false) marks a policy violation as not failing the password factor, and
        // the violations travel to the client as result data.
        AuthenticationStepResultBuilder builder = stepResultFactory().failRetry(PASSWORD_POLICY_VIOLATED, settings().getStepAction())
                                                                     .isFailedFactor(false)
                                                                     .resultData(new PasswordPolicyViolationsData(violations));

        service.get().handleFailedPasswordChange();
        addE2eEncryptionMetadataToStepResult(builder);

        return builder.build();
    }

    private void addE2eEncryptionMetadataToStepResult(StepResultBuilder builder) {
        // The public encryption information goes under the attribute key
        // "e2eEncryptionInformation".
        getE2eEncryptionSession().ifPresent(s -> builder.addAdditionalAttribute("e2eEncryptionInformation", s.getPublicEncryptionInformation()));
    }

    private Optional<E2eEncryptionSession> getE2eEncryptionSession() {
        return stepSession.get().getE2eEncryptionSession();
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // A new factory is made on each call, and every result it builds belongs to the PASSWORD
        // factor.
        return AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.PASSWORD);
    }
}
