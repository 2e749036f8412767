/*
 * Implements administrator login, password change, session status and logout on top of an optional
 * password authenticator. Both login paths follow the same steps: return SSO_TICKET_MISSING when
 * no authenticator is available, turn the provided username into an internal id, run the
 * authenticator, then either authenticate the session or map the failure to a PasswordCheckResult.
 * Every dependency is held as a Provider and fetched with get() at the point of use. A successful
 * login always goes through authenticateSession, which audits, authenticates the session, issues a
 * new session id and saves the session, in that order.
 */
package com.taldezo.iam.admin.application.service.authentication;

import com.taldezo.iam.admin.application.service.token.password.AdminPasswordAdminService;
import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.service.password.command.ChangePassword;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.domain.model.authentication.AuthenteeImpl;
import com.taldezo.iam.common.domain.model.authentication.factor.AuthenticationFactorConverter;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.common.domain.model.user.TentativePrincipalInfo;
import com.taldezo.iam.common.domain.service.SessionIdService;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.impl.authen.credential.UserPasswordCredentialImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.reporting.api.domain.model.data.ActionStatus;
import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;
import com.taldezo.iam.reporting.domain.model.ReportingDataFactory;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Lombok generates a builder over the ten provider fields, so the service can also be built by
 * naming each provider instead of through the injected constructor.
 */
@Builder
public class AdminappAuthenticationServiceImpl implements AdminappAuthenticationService {

    private static final ELogger LOG = ELoggerFactory.getLogger(AdminappAuthenticationServiceImpl.class);

    /**
     * An empty Optional means no password authenticator is available; both login methods turn that
     * into SSO_TICKET_MISSING before callAuthenticator reaches its orElseThrow.
     */
    private final Provider<Optional<Authenticator>> authenticator;
    private final Provider<CurrentLocale> locale;
    private final Provider<AdminappSession> session;
    private final Provider<IamSessionService<AdminappSession>> sessionService;
    private final Provider<SessionTerminationService> sessionTerminationService;
    private final Provider<AdminPasswordAdminService> passwordChangeService;
    private final Provider<UsernameTransformationManager> usernameTransformationManager;
    private final Provider<Reporting> reporting;
    private final Provider<SessionIdService> sessionIdService;
    /**
     * Receives the identity being tried before the authenticator runs, so the attempted identity
     * is recorded even when the login fails.
     */
    private final Provider<TentativePrincipalInfo> principalInfo;

    @Inject
    public AdminappAuthenticationServiceImpl(Provider<Optional<Authenticator>> authenticator,
            Provider<CurrentLocale> locale, Provider<AdminappSession> session,
            Provider<IamSessionService<AdminappSession>> sessionService,
            Provider<SessionTerminationService> sessionTerminationService,
            Provider<AdminPasswordAdminService> passwordChangeService,
            Provider<UsernameTransformationManager> usernameTransformationManager, Provider<Reporting> reporting,
            Provider<SessionIdService> sessionIdService, Provider<TentativePrincipalInfo> principalInfo) {
        this.authenticator = authenticator;
        this.locale = locale;
        this.session = session;
        this.sessionService = sessionService;
        this.sessionTerminationService = sessionTerminationService;
        this.passwordChangeService = passwordChangeService;
        this.usernameTransformationManager = usernameTransformationManager;
        this.reporting = reporting;
        this.sessionIdService = sessionIdService;
        this.principalInfo = principalInfo;
    }

    @Override
    public PasswordCheckResult checkPassword(String providedUsername, Password password) {
        // Checked before the username transformation, so in this mode no lookup or authentication
        // happens at all.
        if (authenticator.get().isEmpty()) {
            return PasswordCheckResult.SSO_TICKET_MISSING;
        }

        String transformedUsername;
        try {
            // NotFoundException is reported like a wrong password, so the caller cannot tell an
            // unknown user from a bad password; NotUniqueException gets its own USER_AMBIGUOUS
            // value.
            transformedUsername = transformedUsername(providedUsername);
        } catch (NotFoundException e) {
            return PasswordCheckResult.USERNAME_PASSWORD_WRONG;
        } catch (NotUniqueException e) {
            return PasswordCheckResult.USER_AMBIGUOUS;
        }
        // The identity pairs the transformed id with the original input; the authenticator is
        // given the transformed id, while the provided username is kept for the authentee.
        AuthenticationResult result = callAuthenticator(new UserIdentity(UserId.userId(transformedUsername),
                providedUsername), password);
        // A result of PASSWORD_CHANGE_REQUIRED does not count as success here, so mapFailure
        // returns MANDATORY_PASSWORD_CHANGE and the session stays unauthenticated;
        // checkAndChangePassword is the path that lets such an administrator in.
        if (result.authenticationSucceeded()) {
            authenticateSession(extractAuthentee(result, providedUsername));
            return PasswordCheckResult.OK;
        } else {
            return mapFailure(result);
        }
    }

    @Override
    public PasswordCheckAndChangeResult checkAndChangePassword(String providedUsername, Password oldPassword,
                                                               Password newPassword) {

        if (authenticator.get().isEmpty()) {
            return new PasswordCheckAndChangeResult(Optional.of(PasswordCheckResult.SSO_TICKET_MISSING),
                    Collections.emptyList());
        }

        String transformedUsername;
        try {
            transformedUsername = transformedUsername(providedUsername);
        } catch (NotFoundException e) {
            return new PasswordCheckAndChangeResult(Optional.of(PasswordCheckResult.USERNAME_PASSWORD_WRONG),
                    Collections.emptyList());
        } catch (NotUniqueException e) {
            return new PasswordCheckAndChangeResult(Optional.of(PasswordCheckResult.USER_AMBIGUOUS),
                    Collections.emptyList());
        }

        // call and check authenticator
        AuthenticationResult checkResult = callAuthenticator(
                new UserIdentity(UserId.userId(transformedUsername), providedUsername), oldPassword);
        // Unlike checkPassword, this accepts PASSWORD_CHANGE_REQUIRED, so an administrator whose
        // password has expired can still set a new one; any other failure is returned with an
        // empty violation list.
        if (!isSuccessfulCheck(checkResult)) {
            return new PasswordCheckAndChangeResult(Optional.of(mapFailure(checkResult)), Collections.emptyList());
        }

        // change its password and authenticate the session
        Authentee authentee = extractAuthentee(checkResult, providedUsername);
        // The enforced flag is true only when the check reported PASSWORD_CHANGE_REQUIRED, which
        // selects the ENFORCED change context; a plain success selects VOLUNTARY.
        PasswordChangeResult changeResult = changePassword(authentee.userIdentity(), oldPassword, newPassword,
                checkResult.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED));
        // The session is authenticated only when the change went through; if the new password
        // breaks the policy, the result still has an empty checkFailure but carries the violations
        // and the administrator stays logged out.
        if (changeResult.didPasswordChangeSucceed()) {
            authenticateSession(authentee);
        }
        // The old password was just accepted by the authenticator, so a change result calling it
        // wrong throws IllegalStateException, as the interface documents.
        Preconditions.checkState(!changeResult.isExistingPasswordWrong(),
                "Existing password cannot be wrong at this point");
        return new PasswordCheckAndChangeResult(Optional.empty(), changeResult.getPasswordPolicyViolations());
    }

    @Override
    public boolean hasAuthenticatedSession() {
        return session.get().isAuthenticated();
    }

    private boolean isSuccessfulCheck(AuthenticationResult result) {
        // Also decides the SUCCESS or FAILURE status reported in callAuthenticator, so a forced
        // password change is reported as a successful factor use.
        return result.authenticationSucceeded() || result.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED);
    }

    private String transformedUsername(String providedUsername) throws NotFoundException, NotUniqueException {
        return usernameTransformationManager.get().transformProvidedUsername(providedUsername);
    }

    /**
     * Only a success or a PASSWORD_CHANGE_REQUIRED result carries an authentee; both callers reach
     * this only after such a result, and any other type throws IllegalStateException.
     */
    private Authentee extractAuthentee(AuthenticationResult result, String providedUsername) {
        if (result.authenticationSucceeded()) {
            return toAuthentee(result.asSuccessfulAuthResult().getAuthentee(), providedUsername);
        } else if (result.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED)) {
            return toAuthentee(Objects.requireNonNull(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.getAuthenteeForPasswordChange(
                    result)), providedUsername);
        } else {
            throw new IllegalStateException("Unexpected authentication result type while extracting authentee.");
        }
    }

    /**
     * Converts the authenticator's authentee into the common model: the authentee's name becomes
     * the user id, the original provided username is kept, and granted role names become Role
     * values.
     */
    private static Authentee toAuthentee(com.taldezo.iam.core.misc.authen.Authentee authentee,
            String providedUsername) {
        Set<Role> roles = RolesUtil.rolesFrom(authentee.getGrantedRoleNames());
        return new AuthenteeImpl(new UserIdentity(UserId.userId(authentee.getName()),
                ProvidedUsername.providedUsernameOf(
                providedUsername)), roles, new ContextDataImpl(authentee.getContextDataContainer()));
    }

    private PasswordChangeResult changePassword(UserIdentity identity, Password oldPassword, Password newPassword,
            boolean enforced) {
        // The change is keyed by the internal user id from the authentee, not by the username the
        // administrator typed.
        ChangePassword parameters = ChangePassword.builder()
                .userId(identity.id().getValue())
                .oldPassword(oldPassword.getValue())
                .newPassword(newPassword.getValue())
                .context(enforced ? PasswordService.PasswordChangeContext.ENFORCED : PasswordService.PasswordChangeContext.VOLUNTARY)
                .build();
        return passwordChangeService.get().changePassword(parameters);
    }

    @Override
    public void logout() {
        // The session is deauthenticated first, so it is no longer authenticated by the time
        // session termination runs.
        session.get().deauthenticate();
        sessionTerminationService.get().terminateSessions();
    }

    private AuthenticationResult callAuthenticator(UserIdentity unauthenticatedAdmin, Password password) {
        // remember who tries to authenticate
        principalInfo.get().setTentativeIdentity(unauthenticatedAdmin);

        // The credential carries the transformed id, not the provided username, together with the
        // current locale's language.
        Credential credential = new UserPasswordCredentialImpl(unauthenticatedAdmin.id().getValue(),
                password.getValue());
        credential.setDisplayLanguage(locale.get().getLanguage());
        try {
            // orElseThrow would fail on an empty Optional; both public callers return
            // SSO_TICKET_MISSING before getting here, which keeps this from throwing.
            Authenticator adminAuthenticator = authenticator.get().orElseThrow();
            AuthenticationResult result = adminAuthenticator.authenticate(adminAuthenticator.getAuthenticationSession(),
                    credential);
            // Each password attempt is reported once as use of the PASSWORD factor, whatever its
            // outcome.
            reporting.get().report(ReportingDataFactory.dataForAuthnFactorUse(AuthenticationFactorConverter.convertFactor(
                    KnownAuthenticationFactor.PASSWORD)).status(isSuccessfulCheck(result) ? ActionStatus.SUCCESS : ActionStatus.FAILURE).build());
            LOG.debug("Result from calling admin authenticator: " + result);
            return result;
        } catch (AuthenticatorException e) {
            // Authenticator errors are not mapped to a PasswordCheckResult; they leave as an
            // unchecked FailureException.
            throw new FailureException(e);
        }
    }

    /**
     * The lock check comes first: for example, a PASSWORD_WRONG result whose failure also has the
     * user-got-locked flag set yields USER_LOCKED instead of USERNAME_PASSWORD_WRONG. Results
     * matching no branch become UNSPECIFIED.
     */
    private PasswordCheckResult mapFailure(AuthenticationResult result) {
        if (userJustGotLocked(result)) {
            return PasswordCheckResult.USER_LOCKED;
        } else if (result.isOfType(AuthenticationFailed.USER_NOT_FOUND) ||
                result.isOfType(AuthenticationFailedPassword.PASSWORD_WRONG) ||
                result.isOfType(AuthenticationFailedPassword.PASSWORD_WRONG_TRY_AGAIN)) {
            return PasswordCheckResult.USERNAME_PASSWORD_WRONG;
        } else if (result.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED)) {
            return PasswordCheckResult.MANDATORY_PASSWORD_CHANGE;
        } else if (result.isOfType(AuthenticationFailed.USER_LOCKED)) {
            return PasswordCheckResult.USER_LOCKED;
        } else if (result.isOfType(AuthenticationFailed.USER_INVALID)) {
            return PasswordCheckResult.USER_INVALID;
        } else {
            return PasswordCheckResult.UNSPECIFIED;
        }
    }

    private boolean userJustGotLocked(AuthenticationResult result) {
        // Only AuthenticationFailed results carry the user-got-locked flag; every other result
        // type counts as not locked.
        if (!(result instanceof AuthenticationFailed)) {
            return false;
        }
        AuthenticationFailed failed = (AuthenticationFailed) result;
        return failed.isUserGotLocked();
    }

    private void authenticateSession(Authentee authentee) {
        // The audit entry names the internal user id and is written before the session state
        // changes.
        AuditLogger.log(
                this.getClass(),
                "Administrator " + LogUtil.quote(authentee.userIdentity().id()) +
                        " successfully authenticated with username and password.");
        session.get().authenticate(authentee);
        // A new session id is issued after authentication so the logged-in session does not keep
        // the id it had before login; updateSession then stores the changed session.
        sessionIdService.get().forceNewSessionId();
        sessionService.get().updateSession(session.get());
    }
}
