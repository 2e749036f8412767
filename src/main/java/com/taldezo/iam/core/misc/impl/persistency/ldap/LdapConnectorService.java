/*
 * Authenticates username/password credentials against an LDAP directory, checks, changes and
 * resets passwords there, and exposes user and credential persistence. It does so by delegating to
 * three helper services that all work on one LdapConnector, whose settings are read again on every
 * call. An authentication request flows through credential type check, username transformation,
 * user lookup, validity and lock checks, an LDAP password check against the user's DN, mapping of
 * the outcome to a result with factor info, statistics update, and finally result metadata.
 * Password changes and resets run policy checks before the LDAP modification and persist local
 * user data only after it succeeds.
 */
package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.NotImplementedException;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.FirstAuthenticationStep;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.authen.SideEffectFreePasswordCheck;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.core.misc.impl.authen.CombinedAuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.PersisterPasswordService;
import com.taldezo.iam.core.misc.impl.authen.credential.PasswordCredentialImpl;
import com.taldezo.iam.core.misc.impl.authen.ldap.LdapPasswordAuthenticatorService;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.google.common.annotations.VisibleForTesting;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Authenticator, password service and user/credential persister that uses LDAP as backend storage.
 */
public class LdapConnectorService implements Authenticator, FirstAuthenticationStep, PasswordService, ExtendedUserPersister,
	LicenseUserCounter, CredentialPersister, CredentialIterator, SideEffectFreePasswordCheck {
	
	private final static ELogger LOG = ELoggerFactory.getLogger(LdapConnectorService.class);

	/**
	 * Supplies every configuration value used here (conversion pattern, failed-login limits,
	 * attribute names, policy flags); these are read at call time, so later config changes take
	 * effect without rebuilding this object.
	 */
	private final LdapConnector connector;
	
	/**
	 * The three delegates do the actual LDAP work; this class mostly adds lookup, result mapping
	 * and bookkeeping around them.
	 */
	private final LdapUserPersisterService userPersisterService;
	private final LdapCredentialPersisterService credentialPersisterService;
	private final LdapPasswordAuthenticatorService authenticatorService;
	
	/**
	 * Builds all three delegates from the same connector, so they share its configuration and any
	 * state it holds.
	 */
	public LdapConnectorService(LdapConnector connector) {
		this.connector = connector;
		this.userPersisterService = new LdapUserPersisterService(connector);
		this.credentialPersisterService = new LdapCredentialPersisterService(connector);
		this.authenticatorService = new LdapPasswordAuthenticatorService(connector);
	}

	/**
	 * Lets tests inject prepared delegates; nothing here ties them to the connector passed
	 * alongside.
	 */
	@VisibleForTesting
	LdapConnectorService(LdapConnector connector,
	                     LdapUserPersisterService userPersisterService,
	                     LdapCredentialPersisterService credentialPersisterService,
	                     LdapPasswordAuthenticatorService authenticatorService) {
		this.connector = connector;
		this.userPersisterService = userPersisterService;
		this.credentialPersisterService = credentialPersisterService;
		this.authenticatorService = authenticatorService;
	}


	/* ========================================================================================
	 * Auth
	 * ======================================================================================== */

	@Override
	public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
		return authenticatorService.getAuthenticationSession();
	}


	/**
	 * Passes true so the user's validity and lock state are checked and login statistics are
	 * written back; the session argument is not used.
	 */
	@Override
	public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials) throws AuthenticatorException {
		return addAuthResultMetaData(authenticateInternal(credentials, true/*update user data*/));
	}
	
	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		// This value is written into every result's context data by addAuthResultMetaData under
		// "authPluginClassName".
		return LegacyAuthPluginContextValue.LDAP_CONNECTOR_SERVICE;
	}


	/**
	 * @param updateUserData If true, the validity and lock state of the persistent user are checked and
	 * the user's data (such as failed login counter, locking and timestamps) will be updated and persisted
	 * in the user store. If false, the persistent user will not be checked or updated after an authentication.
	 */
	private AuthenticationResult authenticateInternal(Credential credentials, boolean updateUserData) throws AuthenticatorException {
		// A null credential fails fast with a NullPointerException instead of producing a failed
		// result.
		Objects.requireNonNull(credentials);
		// Only UserPasswordCredential is accepted; any other credential type is a caller error and
		// raises IllegalArgumentException rather than a failed authentication.
		if (credentials instanceof UserPasswordCredential creds) {
			return authenticateWithCompleteCredentials(updateUserData, creds);
		}
		throw new IllegalArgumentException("expected credentials type " + UserPasswordCredential.class.getName() +
			" but got " + credentials.getClass().getName() + ".");
	}

	/**
	 * A blank password is rejected before any lookup or LDAP call: it is audited and returned as
	 * PASSWORD_WRONG with failed factor info, and since no user is loaded, no failed-login counter
	 * is increased for it.
	 */
	private AuthenticationResult authenticateWithCompleteCredentials(boolean updateUserData, UserPasswordCredential credentials) throws AuthenticatorException {
		String username = credentials.getUserName();
		if (StringUtils.isBlank(credentials.getPassword())) {
			AuditLogger.log(getClass(), LogTypes.AUTHENTICATION_FAILED_SAT, "Password empty for user \"" + username + "\".");
			return addFactor(AuthenticationFailedPassword.PASSWORD_WRONG.createResult());
		}

		LOG.debug("authenticate() - authenticating with UserPasswordCredential [\"" + username + "\":******]");

		try {
			// The lookup applies the configured username transformation; an ambiguous or unknown
			// name becomes a failure result below, while any other persister error is wrapped in
			// AuthenticatorException.
			PersistentUser user = getPersistentUserByName(username);
			// Validity is tested before the lock, so an invalid and locked user gets USER_INVALID;
			// both checks are skipped when updateUserData is false, as in getNextResult.
			if (updateUserData && !user.getUserValidity().isValid()) { 
				return AuthenticationFailed.USER_INVALID.createResult();
			}
			if (updateUserData && user.isLocked()) {
				return AuthenticationFailed.USER_LOCKED.createResult();
			}
			// The stored user name and the DN taken from the user's context data are used, not the
			// name the caller typed, so a transformed username reaches the LDAP check.
			AuthenticationResult resFromPasswordCheck = authenticatorService.checkUserPassword(user.getName(),
				credentials, extractUserDnFromUser(user));
			// Statistics below are updated from the mapped result, not the raw LDAP one, so
			// failed-login counting and locking see the same outcome the caller gets.
			AuthenticationResult res = processResultFromPasswordCheck(resFromPasswordCheck, user);
			if (updateUserData) {
				updateStatisticsDataOfUser(user, res);
			}
			return res;
		} catch (NotUniqueException e) {
			return AuthenticationFailed.USER_AMBIGUOUS.createResult();
		} catch (NotFoundException e) {
			return AuthenticationFailed.USER_NOT_FOUND.createResult();
		} catch (PersisterException e) {
			throw new AuthenticatorException("Error while looking for user "
				+ "\"" + username + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * Maps the raw LDAP check result into three cases: success, success that still requires a
	 * password change, and failure. Only the failure case gets failed factor info; a required
	 * change still counts the password factor as successful, because the password itself was
	 * accepted.
	 */
	private AuthenticationResult processResultFromPasswordCheck(AuthenticationResult resFromPasswordCheck,
	                                                            PersistentUser persistentUser) {
		if (resFromPasswordCheck.authenticationSucceeded()) {
			var successful = new AuthenticationSuccessful(
				AuthenteeImpl.authenteeFromPersistentUser(persistentUser));
			// A correct password can still be turned into PASSWORD_CHANGE_REQUIRED when the
			// locally stored user data forces a change or its enforced-change date has passed.
			if (passwordMustBeChangedBecauseOfPersistentUserData(persistentUser)) {
				return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResultFromSuccessful(successful)
					.withAuthenticationFactorInfo(
						AuthenticationFactorInfo.successfulFactorInfoFromDetail(KnownAuthenticationFactorDetail.PASSWORD_LDAP));
			}
			return successful
				.withAuthenticationFactorInfo(AuthenticationFactorInfo.successfulFactorInfoFromDetail(KnownAuthenticationFactorDetail.PASSWORD_LDAP));
		}

		// The directory itself reported that a change is required; the result is rebuilt with an
		// authentee from the persistent user so the caller knows who must change the password.
		if (resFromPasswordCheck.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED)) {
			return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED
				.createResult(AuthenteeImpl.authenteeFromPersistentUser(persistentUser))
				.withAuthenticationFactorInfo(AuthenticationFactorInfo.successfulFactorInfoFromDetail(KnownAuthenticationFactorDetail.PASSWORD_LDAP));
		}
		return resFromPasswordCheck.withAuthenticationFactorInfo(AuthenticationFactorInfo.failedFactorInfoFromDetail(KnownAuthenticationFactorDetail.PASSWORD_LDAP));
	}

	@Override
	public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials,
		Optional<PersistentUser> userData) throws AuthenticatorException {
		
		// The userData parameter is ignored; the user is looked up again in the LDAP directory
		// (e.g. to obtain the user-DN).

		return addAuthResultMetaData(authenticateInternal(credentials, false));
	}


	/**
	 * The forced flag wins outright; otherwise a change is due only when the enforced-change
	 * timestamp lies strictly before now, e.g. yesterday gives true, null gives false. Users that
	 * do not carry password data never require a change here.
	 */
	private static boolean passwordMustBeChangedBecauseOfPersistentUserData(PersistentUser user) {
		if (user instanceof PersistentUserWithPassword pwUser) {
			if (pwUser.passwordChangeForced()) {
				return true;
			}
			return pwUser.getNextEnforcedChangeTimestamp() != null &&
				pwUser.getNextEnforcedChangeTimestamp().before(new Date());
		}
		return false;
	}

	/**
	 * Does nothing at all, not even persisting, when the connector disables statistics. On success
	 * it shifts current values into the history fields before overwriting them; on failure it
	 * counts the attempt and may lock the user.
	 */
	private void updateStatisticsDataOfUser(PersistentUser user, AuthenticationResult res)
		throws NotFoundException, NotUniqueException, PersisterException {
		
		if (!connector.isDoNotUpdateUserStatistics()) {
			if (res.authenticationSucceeded()) {
				// Must run before resetFailedLogins, otherwise the saved count would always be
				// zero.
				user.setFailedLoginsBeforeLatestSuccessfulLogin(user.getFailedLogins()); // to have a history
				user.resetFailedLogins(); // reset
				// Copied before the latest login is overwritten two lines below, for the same
				// reason.
				user.setSecondLatestSuccessfulLogin(user.getLatestSuccessfulLogin()); // to have a history
				Date now = new Date();
				user.setLatestSuccessfulLogin(now);
				user.setTotalLogins(user.getTotalLogins() + 1);
				// The first-login date is set once and kept on every later success.
				if (user.getFirstLogin() == null) {
					user.setFirstLogin(now);
				}
			} else { // failed login
				user.increaseFailedLogins();
				// Locking needs a configured maximum and a count strictly above it: with a maximum
				// of 3, failures one to three leave the user unlocked and the fourth (count 4)
				// locks. A null maximum never locks, and an already locked user keeps its original
				// reason and date.
				if (connector.getMaxFailedLogins() != null
						&& user.getFailedLogins() > connector.getMaxFailedLogins()
						&& !user.isLocked()) {
					user.setLockReason(PredefinedLockReason.TOO_MANY_LOGIN_FAILED.getResourceKey());
					user.setLockDate(new Date());
					user.setLocked();
					AuditLogger.log(getClass(), LogTypes.LOCKING_USER_SAT,
							"locking user \"" + user.getName() + "\" - max. failed logins reached");
					((AuthenticationFailed) res).setUserGotLocked();
				}
				
			}
			// Persisted for both successful and failed attempts, so counters and lock state
			// survive in the user store.
			userPersisterService.makeUserPersistent(user);
		}
	}

	private String extractUserDnFromUser(PersistentUser user) {
		// The DN is read from the user's context data under the attribute name configured on the
		// connector; a missing entry yields null and a non-string value fails the cast.
		return (String) user.getContextDataValue(connector.getUserDNContextDataAttribute());
	}
	
	/**
	 * Applied to results of both authenticate and getNextResult; a null result is passed through
	 * unchanged. Factor info is only initialised when the earlier steps did not already set it.
	 */
	private <T extends AuthenticationResult> T addAuthResultMetaData(T result) {
		if (result != null) {
			result.addValueToContextData("authPluginClassName",
				authPluginClassContextValue().contextValue());
			result.addValueToContextData("authMethodShortDesc", "Username/Password on LDAP");
			result.initializeAuthenticationFactorInfoIfNotSet();
			result.setAuthenticationMethod(new CombinedAuthenticationMethod(KnownAuthenticationMethods.USERNAME, KnownAuthenticationMethods.PASSWORD));
		}
		return result;
	}

	private static AuthenticationResult addFactor(AuthenticationResult result) {
		// Derives the factor's success flag from the result itself, so a failed result gets failed
		// factor info.
		return addFactor(result, result.authenticationSucceeded());
	}

	private static AuthenticationResult addFactor(AuthenticationResult result, boolean success) {
		return result.withAuthenticationFactorInfo(
			AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.PASSWORD_LDAP, success));
	}

	// ================ User Persister ===============================================

	@Override
	public AuthUserBean getPersistentUserByName(String name) throws NotUniqueException, NotFoundException, PersisterException {
		// The persister only ever sees the transformed name.
		String transformedUsername = transformUsername(name);
		return userPersisterService.getPersistentUserByName(transformedUsername);
	}

	private String transformUsername(String username) {
		if (connector.getUsernameConversionPattern() == null) {
			return username;
		}
		Matcher matcher = connector.getUsernameConversionPattern().matcher(username);
		if (matcher.matches()) {
			String transformedUsername = matcher.replaceAll(connector.getUsernameConversionReplacement());
			LOG.debug(String.format("Transforming username %s to %s",
				LogUtil.quote(username), LogUtil.quote(transformedUsername)));
			return transformedUsername;
		}
		LOG.debug(String.format("Skipping username transformation. Pattern %s does not match username %s",
			LogUtil.quote(connector.getUsernameConversionPattern().pattern()), LogUtil.quote(username)));
		return username;
	}

	@Override
	public void makeUserPersistent(PersistentUser persistentUser) throws NotFoundException, NotUniqueException, PersisterException {
		// Unlike lookups by name, no username transformation is applied here.
		userPersisterService.makeUserPersistent(persistentUser);
	}

	// ================ PasswordService ==============================================
	
	@Override
	public PasswordCheckResult checkPassword(String userId, String password) throws PasswordServiceException {
		// This variant updates the user's counters and data through PersisterPasswordService; the
		// wrong-old-password limit is not passed because this is not a change.
		Objects.requireNonNull(userId);
		try {
			PersistentUserWithPassword user = getPersistentUserByName(userId);
			return checkPasswordAndUpdateUser(user, password, false);
		} catch (PersisterException e) {
			throw new PasswordServiceException("Cannot check password for user \""
				+ userId + "\": " + e.getMessage(), e);
		}
	}

	@Override
	public PasswordCheckResult checkPasswordWithoutSideEffects(String userId, String password) throws PasswordServiceException {
		Objects.requireNonNull(userId);
		try {
			PersistentUserWithPassword user = getPersistentUserByName(userId);
			return checkPassword(user, password);
		} catch (PersisterException e) {
			throw new PasswordServiceException("Cannot check password for user \""
				+ userId + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * The maximum wrong old passwords is passed only when the check is part of a password change;
	 * otherwise null is passed.
	 */
	private PasswordCheckResult checkPasswordAndUpdateUser(PersistentUserWithPassword user, String password,
	                                                       boolean checkIsForChanging) throws PersisterException {
		PasswordCheckResult checkResult = this.checkPassword(user, password);
		PersisterPasswordService.updatePasswordCheckResultAndUserDataBasedOnUserData(checkResult, user,
			connector.getUserStore(), connector.getPasswordValidityDays(),
			checkIsForChanging ? connector.getMaximumWrongOldPasswords() : null);
		return checkResult;
	}

	private PasswordCheckResult checkPassword(PersistentUserWithPassword user,
	                                          String password) {
		// An empty password is answered locally without any LDAP call; unlike authentication, a
		// whitespace-only password is not caught here and is sent to the directory.
		if (StringUtils.isEmpty(password)) {
			return new PasswordCheckResult(false);
		}
		AuthenticationResult authResult = authenticatorService
			.checkUserPassword(user.getName(), new PasswordCredentialImpl(password), extractUserDnFromUser(user));
		if (authResult.authenticationSucceeded()) {
			return new PasswordCheckResult(true);
		}
		// A directory that demands a change still accepted the password, so it counts as correct
		// with the change marked as enforced.
		if (authResult.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED)) {
			return new PasswordCheckResult(true).setPasswordChangeEnforced(true);
		}
		return new PasswordCheckResult(false);
	}

	@Override
	public PasswordChangeResult changePassword(String userId, String oldPassword, String newPassword,
	                                           PasswordService.PasswordChangeContext context) throws PasswordServiceException { // NOSONAR squid:S00112 wrapping exception
		// Both passwords are null-checked before any lookup, so a null never reaches the
		// directory.
		validatePasswordsNotNull(oldPassword, newPassword);
		try {
			PersistentUserWithPassword user = getPersistentUserByName(userId);
			PasswordCheckResult passwordCheckResult = checkPasswordAndUpdateUser(user, oldPassword, true);

			// Counters were already updated by the check above, which the returned result records.
			return changePasswordInternal(userId, oldPassword, newPassword, context,
				user, passwordCheckResult).setPasswordCountersUpdated();

		} catch (PersisterException e) {
			throw new PasswordServiceException("Cannot change password for user \""
				+ userId + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * Only the old-password check is free of side effects here; a successful change still updates
	 * and persists the user's password-set data.
	 */
	public PasswordChangeResult changePasswordWithoutSideEffect(String userId, String oldPassword, String newPassword,
	                                                            PasswordService.PasswordChangeContext context) throws PasswordServiceException { // NOSONAR squid:S00112 wrapping exception
		validatePasswordsNotNull(oldPassword, newPassword);
		try {
			PersistentUserWithPassword user = getPersistentUserByName(userId);
			PasswordCheckResult passwordCheckResult = checkPassword(user, oldPassword);

			return changePasswordInternal(userId, oldPassword, newPassword, context,
				user, passwordCheckResult);

		} catch (PersisterException e) {
			throw new PasswordServiceException("Cannot change password for user \""
				+ userId + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * Steps run in a fixed order: old password, policy, LDAP modification, then local user data.
	 * Each failure returns early with the remaining retries, and local data is persisted only
	 * after the directory accepted the new password.
	 */
	private PasswordChangeResult changePasswordInternal(String userId, String oldPassword, String newPassword,
	                                                    PasswordService.PasswordChangeContext context, PersistentUserWithPassword user,
	                                                    PasswordCheckResult passwordCheckResult) throws PasswordServiceException, PersisterException {
		if (!passwordCheckResult.isPasswordCorrect()) {
			return oldPasswordWrongResult()
				.setRemainingRetries(remainingRetries(user));
		}

		PasswordPolicyCheckResult policyCheckResult =
			authenticatorService.checkPasswordPolicyForChange(userId, oldPassword, newPassword, context);
		if (!policyCheckResult.isValid()) {
			return passwordChangePolicyViolatedResult(policyCheckResult)
				.setRemainingRetries(remainingRetries(user));
		}

		String userDn = extractUserDnFromUser(user);
		// The connector flag decides whether the directory's own policy checks apply to this
		// user-initiated modification.
		boolean isPasswordChangeSuccessfulOnLdap = authenticatorService.performSetPasswordModifications(
			userDn, newPassword, connector.isActiveDirectoryCheckPasswordPoliciesForUserInitiatedModification());
		if (!isPasswordChangeSuccessfulOnLdap) {
			return passwordChangeFailedOnLdapResult().setRemainingRetries(remainingRetries(user));
		}

		updateAndPersistPasswordSetUserData(user);
		return passwordChangeSuccessfulResult();
	}

	private static void validatePasswordsNotNull(String oldPassword, String newPassword) { // NOSONAR
		Objects.requireNonNull(oldPassword, "oldPassword must not be null");
		Objects.requireNonNull(newPassword, "newPassword must not be null");
	}

	private PasswordChangeResult passwordChangeSuccessfulResult() {
		return new PasswordChangeResult().setPasswordChangeSucceeded();
	}

	private void updateAndPersistPasswordSetUserData(PersistentUserWithPassword user) throws PersisterException {
		PersisterPasswordService.updateUserDataOnSetPassword(user, connector.getPasswordValidityDays());
		makeUserPersistent(user);
	}

	private PasswordChangeResult passwordChangePolicyViolatedResult(PasswordPolicyCheckResult policyCheckResult) {
		// The existing password is marked correct, since the policy stage is reached only after
		// the old password was accepted.
		return new PasswordChangeResult()
				.setExistingPasswordWrong(false)
				.addPolicyResult(policyCheckResult);
	}

	private PasswordChangeResult passwordChangeFailedOnLdapResult() {
		// A refused LDAP modification carries no detail, so it is reported as an unspecified
		// policy violation.
		return new PasswordChangeResult()
			.setExistingPasswordWrong(false)
			.addPolicyViolation(new LdapPasswordAuthenticatorService.UnspecifiedPasswordPolicyViolation());
	}

	private PasswordChangeResult oldPasswordWrongResult() {
		return new PasswordChangeResult().setExistingPasswordWrong(true);
	}

	/**
	 * Clamped at zero: with a maximum of 5 and 3 failed logins, 2 retries remain; with 7 failed
	 * logins the result is 0 rather than -2.
	 */
	private int remainingRetries(PersistentUserWithPassword user) {
		return Math.max(connector.getMaximumWrongOldPasswords() - user.getFailedLogins(), 0);
	}

	/**
	 * Unlike a change, a reset does not check any old password; the policy check comes first, then
	 * the LDAP modification, and local data is persisted only after the directory accepted it.
	 * Lookup and persistence errors are wrapped in PasswordServiceException.
	 */
	@Override
	public PasswordResetResult resetPassword(String userId, String newPassword, PasswordService.PasswordResetContext context) throws PasswordServiceException {
		Objects.requireNonNull(userId, "userId must not be null");
		Objects.requireNonNull(newPassword, "newPassword must not be null");
		try {
			PersistentUserWithPassword user = getPersistentUserByName(userId);
			String userDn = extractUserDnFromUser(user);
			PasswordPolicyCheckResult policyCheckResult =
				authenticatorService.checkPasswordPolicyForReset(userId, newPassword, context);
			if (!policyCheckResult.isValid()) {
				return passwordResetPolicyViolatedResult(policyCheckResult);
			}
			boolean isPasswordResetSuccessfulOnLdap = authenticatorService
				.performSetPasswordModifications(userDn, newPassword, isPasswordPolicyCheckOnServerEnabled(context));
			if (!isPasswordResetSuccessfulOnLdap) {
				return passwordResetFailedOnLdapResult();
			}
			updateAndPersistPasswordSetUserData(user);
			return passwordResetSuccessfulResult();
		} catch (PersisterException e) {
			throw new PasswordServiceException("Unable to determine DN or to store changes of user \"" +
				userId + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * Directory-side policy checks apply only when the connector enables them and the reset was
	 * not done by an admin; with the flag on and BY_ADMIN the result is false.
	 */
	private boolean isPasswordPolicyCheckOnServerEnabled(PasswordService.PasswordResetContext context) {
		return connector.isActiveDirectoryCheckPasswordPoliciesForUserInitiatedModification()
				&& context != PasswordService.PasswordResetContext.BY_ADMIN;
	}

	private PasswordResetResult passwordResetSuccessfulResult() {
		PasswordResetResult result = new PasswordResetResult();
		return result.setPasswordChangeSucceeded();
	}

	private PasswordResetResult passwordResetPolicyViolatedResult(PasswordPolicyCheckResult policyCheckResult) {
		PasswordResetResult result = new PasswordResetResult();
		return result.addPolicyResult(policyCheckResult);
	}

	private PasswordResetResult passwordResetFailedOnLdapResult() {
		PasswordResetResult result = new PasswordResetResult();
		// As with a change, a refused LDAP modification becomes an unspecified policy violation.
		return result.addPolicyViolation(new LdapPasswordAuthenticatorService.UnspecifiedPasswordPolicyViolation());
	}

	@Override
	public void setPasswordPolicy(PasswordPolicy policy) throws PasswordServiceException {
		// The policy is held by the authenticator delegate, which runs the change and reset policy
		// checks.
		authenticatorService.setPasswordPolicy(policy);
	}

	// ================ ExtendedUserPersister =========================================
	
	@Override
	public List<String> getAllUserIds() throws PersisterException {
		// The lookups and writes from here on delegate directly to the user persister, without the
		// username transformation used by getPersistentUserByName.
		return userPersisterService.getAllUserIds();
	}

	@Override
	public List<String> getMatchingUserIds(String[] contextDataCols, String value,
		SearchStrategy strategy, boolean includeUserId) throws PersisterException {
		
		return userPersisterService.getMatchingUserIds(contextDataCols, value, strategy, includeUserId);
	}

	
	// ================ UserStorePersister ====================================

	@Override
	public void deleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {
		userPersisterService.deleteUser(username);
	}

	@Override
	public boolean undeleteUser(String username) throws NotUniqueException, PersisterException {
		return userPersisterService.undeleteUser(username);
	}

	// ================ UserWriterPersister ===================================

	@Override
	public void insertUser(PersistentUser user) throws NotUniqueException, PersisterException {
		userPersisterService.insertUser(user);
	}

	@Override
	public void changeUsername(String oldUsername, String newUsername) throws NotFoundException, NotUniqueException, PersisterException, NotImplementedException {
		userPersisterService.changeUsername(oldUsername, newUsername);
	}


	@Override
	public CredentialBean getPersistentCredentialByUsername(String username) throws NotUniqueException,
			NotFoundException, PersisterException {
		// Reading without a configured credential attribute fails with NotFoundException instead
		// of reaching the credential persister.
		if (StringUtils.isBlank(connector.getStringCredentialDataAttribute())) {
			throw new NotFoundException("No credential bean found for user \"" + username +
				"\" because credential attribute name not configured in plugin " + getClass().getSimpleName() + ".");
		}
		return credentialPersisterService.getPersistentCredentialByUsername(username);
	}

	@Override
	public void makeCredentialPersistent(String username, CredentialBean credential)
			throws NotFoundException, NotUniqueException, PersisterException {
		// Writing without the attribute is a silent no-op, while reading in the same situation
		// throws.
		if (StringUtils.isBlank(connector.getStringCredentialDataAttribute())) {
			// nothing to do since LDAP credential data attribute not configured in plugin
			return;
		}
		credentialPersisterService.makeCredentialPersistent(username, credential);
	}


	@Override
	public int getEfficientUserCountLimit() {
		// The limit comes unchanged from the user persister.
		return userPersisterService.getEfficientUserCountLimit();
	}


	@Override
	public int countLicenseRelevantUsers() throws PersisterException {
		return userPersisterService.countLicenseRelevantUsers();
	}

	/**
	 * Package-private helpers that expose the user persister's raw LDAP search and conversion to
	 * callers in this package.
	 */
	int countMatchingUsers(Filter filter) throws LDAPException {
		return userPersisterService.countMatchingUsers(filter);
	}

	Stream<SearchResultEntry> getLdapEntriesBySearch(List<String> attributes, Filter filter) {
		return userPersisterService.getLdapEntriesBySearch(attributes, filter);
	}

	AuthUserBeanImpl convertToUser(SearchResultEntry ldapUserEntry) {
		return userPersisterService.convertToUser(ldapUserEntry);
	}

	/**
	 * Reloads configuration in the order users, credentials, authenticator; an InitializeException
	 * from an earlier delegate stops the later ones from reloading.
	 */
	void updateConfig() throws InitializeException {
		userPersisterService.updateConfig();
		credentialPersisterService.updateConfig();
		authenticatorService.updateConfig();
	}

}
