/*
 * Runs the internal part of a username and password authentication step and turns the check into a
 * result builder for outside clients. The authentication service checks the password, and the
 * factory converts its result into an AuthenticationStepResultBuilder. On a wrong password, the
 * failed check is reported back to the service. If an E2E encryption session is active, its public
 * encryption information is added to the step result. On a correct password, three things happen
 * in order: the password is stored in the flow session, any password check roles are merged into
 * the flow attributes, and a red flag may be raised and a helpdesk entry written. Finally the user
 * identity is attached as internal result data.
 */
package com.taldezo.iam.authentication.domain.service.password;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.domain.model.password.PasswordAttributeName;
import com.taldezo.iam.authentication.domain.model.password.sessionattributes.PasswordCheckRolesAttribute;
import com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.PasswordAuthenticationResult;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.flow.shared.domain.model.password.FlowPasswordUtils;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Optional;
import java.util.Set;

/**
 * This service works on internal steps of Username Password authentication units and encapsulates
 * everything that should not be visible externally. Like raising the {@link RedFlag} or saving
 * data to the internal {@link FlowSession}.
 */
public final class UsernamePasswordAuthenticationStepService {

    /**
     * Static logger, used only for the configuration warning in rememberPassword.
     */
    private static final ELogger LOG =
            ELoggerFactory.getLogger(UsernamePasswordAuthenticationStepService.class);

    private final Provider<UsernamePasswordAuthenticationService> authenticationService;
    private final Provider<PasswordAuthenticationStepResultFactory> stepResultFactory;
    private final Provider<UserDependentFlowSession> flowSession;
    private final Provider<E2eEncryptionStepSession> stepSession;
    /**
     * Both the red flag and the password attribute name may be absent. When they are, no flag is
     * raised and no attribute name is handed to FlowPasswordUtils.
     */
    private final Provider<Optional<RedFlag>> redFlag;
    private final Provider<Optional<PasswordAttributeName>> passwordAttributeName;
    private final Provider<HelpdeskLogger> helpdeskLogger;

    @Inject
    @Builder
    public UsernamePasswordAuthenticationStepService(
            Provider<UsernamePasswordAuthenticationService> authenticationService,
            Provider<PasswordAuthenticationStepResultFactory> stepResultFactory,
            Provider<UserDependentFlowSession> flowSession,
            Provider<E2eEncryptionStepSession> stepSession,
            Provider<Optional<RedFlag>> redFlag,
            Provider<Optional<PasswordAttributeName>> passwordAttributeName,
            Provider<HelpdeskLogger> helpdeskLogger) {
        this.authenticationService = authenticationService;
        this.stepResultFactory = stepResultFactory;
        this.flowSession = flowSession;
        this.stepSession = stepSession;
        this.redFlag = redFlag;
        this.passwordAttributeName = passwordAttributeName;
        this.helpdeskLogger = helpdeskLogger;
    }

    /**
     * This method is responsible to check the correctness of a password for a given user identity.
     * In success-case this method uses the generic {@link FlowPasswordUtils} to save the password
     * within the flow session for later usage in the authentication. In any case this method will
     * return a {@link AuthenticationStepResultBuilder} which contains the resulting data for
     * external clients, like REST services.
     *
     * @param userIdentity The {@link UserIdentity} of the user, whose password should be checked
     * @param password The Password to check
     * @return Returns a {@link AuthenticationStepResultBuilder} containing the resulting data
     */
    public AuthenticationStepResultBuilder checkPassword(UserIdentity userIdentity,
            Password password) {
        PasswordAuthenticationResult result =
                authenticationService.get().checkPassword(userIdentity, password);
        // The builder is created before branching, so both the failure and success paths return a
        // result derived from the same PasswordAuthenticationResult.
        AuthenticationStepResultBuilder stepResult =
                stepResultFactory.get().createFromResult(result);
        if (!result.isPasswordCorrect()) {
            // The failed check is reported to the service before any E2E information is attached
            // and the builder is returned.
            authenticationService.get().handleFailedPasswordCheck();
            // Only when the step session holds an E2E encryption session is its public information
            // added, under the key "e2eEncryptionInformation". Otherwise the builder goes out
            // unchanged.
            e2eEncryptionSession().map(E2eEncryptionSession::getPublicEncryptionInformation)
                    .ifPresent(e2eeInformation -> stepResult.addAdditionalAttribute(
                            "e2eEncryptionInformation", e2eeInformation));
            return stepResult;
        }
        // These three steps run only for a correct password, and in this order. The builder is
        // returned afterwards with UserIdentificationResultData attached.
        rememberPassword(password);
        rememberPasswordCheckRoles(result);
        handleSuccessfulPasswordCheck(userIdentity, result);
        return stepResult.internalResultData(new UserIdentificationResultData(userIdentity));
    }

    private void rememberPassword(Password newPassword) {
        Optional<PasswordAttributeName> optionalPasswordAttributeName =
                passwordAttributeName.get();
        // With E2E active and an attribute name configured, only a warning is logged and the
        // password is not remembered at all. With E2E active but no attribute name, the else
        // branch still stores it.
        if (e2eEncryptionSession().isPresent() && optionalPasswordAttributeName.isPresent()) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR,
                    "A Password Attribute Key was configured despite E2E encryption being active"
                            + " at the same time. Encrypted passwords cannot be stored in the"
                            + " session.");
        } else {
            // The configured attribute name is converted with String.valueOf. When no name is
            // configured, an empty Optional is passed on to FlowPasswordUtils.
            Optional<String> attribute = optionalPasswordAttributeName
                    .map(PasswordAttributeName::passwordAttribute).map(String::valueOf);
            FlowPasswordUtils.rememberPassword(newPassword, attribute, flowSession.get());
        }
    }

    private Optional<E2eEncryptionSession> e2eEncryptionSession() {
        // Read from the step session on each call, so rememberPassword and the failure path each
        // query it afresh.
        return stepSession.get().getE2eEncryptionSession();
    }


    private void rememberPasswordCheckRoles(PasswordAuthenticationResult result) {
        Set<Role> roles = result.getPasswordCheckRoles();
        // An empty role set leaves the flow attributes untouched. A non-empty set is put in, or
        // merged with an existing PasswordCheckRolesAttribute.
        if (!roles.isEmpty()) {
            flowSession.get().flowAttributes()
                    .putOrMergeAttribute(new PasswordCheckRolesAttribute(roles));
        }
    }

    private void handleSuccessfulPasswordCheck(UserIdentity userIdentity,
            PasswordAuthenticationResult passwordAuthenticationResult) {
        String logMessage = "Successful password check for user '%s'.";
        // Any one of the three conditions is enough. For example, an expired password with no red
        // flag configured raises nothing, but the log message still says a change is required.
        if (passwordAuthenticationResult.isPasswordExpired()
                || passwordAuthenticationResult.isPasswordChangeEnforced()
                || passwordAuthenticationResult.hasPasswordPolicyViolations()) {
            redFlag.get().ifPresent(flag -> flowSession.get().raiseRedFlag(flag));
            logMessage += " The user is required to change the password.";
        }
        // The user id is passed both as the first argument and as the last argument after the
        // message.
        helpdeskLogger.get().log(userIdentity.id(), logMessage, userIdentity.id());
    }

}
