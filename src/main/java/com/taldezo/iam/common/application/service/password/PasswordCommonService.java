package com.taldezo.iam.common.application.service.password;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.service.password.command.ChangePassword;
import com.taldezo.iam.common.application.service.password.command.CheckPassword;
import com.taldezo.iam.common.application.service.password.command.CommonResetPassword;
import com.taldezo.iam.common.domain.model.password.event.UserPasswordEventFactory;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.core.domain.model.user.password.PasswordChangeEnforcement;
import com.taldezo.iam.core.domain.model.user.password.PasswordOrder;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Optional;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static java.util.Optional.ofNullable;

/**
 * Facade for generic password operations.
 */
public class PasswordCommonService {

	/**
	 * Every dependency is fetched from its provider on each use, so each operation works with the
	 * instance current at that time.
	 */
	private final Provider<UserStore> userStore;

	private final Provider<PasswordService> passwordService;
	private final Provider<TimeProvider> timeProvider;
	private final Provider<SigningLogger> signingLogger;
	private final Provider<UserSessionTokenService> userSessionTokenService;
	private final Provider<UserPasswordEventFactory> userPasswordEventFactory;

	@Builder
	@Inject
	public PasswordCommonService(final Provider<UserStore> userStore,
								  final Provider<PasswordService> passwordService,
								  final Provider<TimeProvider> timeProvider,
								  final Provider<SigningLogger> signingLogger,
								  final Provider<UserSessionTokenService> userSessionTokenService,
								  final Provider<UserPasswordEventFactory> userPasswordEventFactory) {

		this.userStore = userStore;
		this.passwordService = passwordService;
		this.timeProvider = timeProvider;
		this.signingLogger = signingLogger;
		this.userSessionTokenService = userSessionTokenService;
		this.userPasswordEventFactory = userPasswordEventFactory;
	}

	/**
	 * Checks the given password
	 *
	 * @param checkPassword password to check
	 * @return the result of the check
	 * @throws PasswordServiceViolationException on technical issues
	 */
	public PasswordCheckResult checkPassword(final CheckPassword checkPassword) throws PasswordServiceViolationException {
		// A null user id or password fails with NullPointerException before anything is logged or
		// checked.
		Preconditions.checkNotNull(checkPassword.getUserId());
		Preconditions.checkNotNull(checkPassword.getPassword());
		try {
			// The attempt is logged before the check, so a signed entry exists even when the
			// service then fails.
			signingLogger.get().log("Checking the password of user \"%s\".", checkPassword.getUserId());
			return passwordService.get().checkPassword(checkPassword.getUserId(), checkPassword.getPassword());
		}
		catch (PasswordServiceException e) {
			// The failure is logged too, and callers only ever see it as
			// PasswordServiceViolationException.
			signingLogger.get().log("There was a service exception while trying to check the password of user \"%s\".", checkPassword.getUserId());
			throw new PasswordServiceViolationException(e);
		}
	}

	/**
	 * Changes an old password for a new one
	 *
	 * @param changePassword password change data
	 * @return the result of the change
	 * @throws PasswordServiceViolationException on technical issues
	 */
	public PasswordChangeResult changePassword(final ChangePassword changePassword) throws PasswordServiceViolationException {
		Preconditions.checkNotNull(changePassword.getUserId());
		Preconditions.checkNotNull(changePassword.getOldPassword());
		Preconditions.checkNotNull(changePassword.getNewPassword());
		// The context is required because it goes into the signed log entry and is passed on to
		// the password service.
		Preconditions.checkNotNull(changePassword.getContext());
		try {
			signingLogger.get().log("%s password change of user \"%s\".", changePassword.getContext().toString(), changePassword.getUserId());
			final PasswordChangeResult result = passwordService.get().changePassword(
				changePassword.getUserId(), changePassword.getOldPassword(), changePassword.getNewPassword(), changePassword.getContext());
			// Session tokens are only handled after a successful change; an unsuccessful result
			// leaves them as they are.
			if (result.didPasswordChangeSucceed()) {
				userSessionTokenService.get().handlePasswordChange(userId(changePassword.getUserId()));
			}
			return result;
		}
		catch (PasswordServiceException e) {
			signingLogger.get().log("There was a service exception while trying to change the password of user \"%s\".", changePassword.getUserId());
			throw new PasswordServiceViolationException(e);
		}
	}

	/**
	 * Resets the password of the given user to the given one.
	 *
	 * @param resetPassword password to set
	 * @return result of the password set
	 * @throws PasswordServiceViolationException on technical issues
	 */
	public PasswordResetResult resetPassword(final CommonResetPassword resetPassword)
		throws PasswordServiceViolationException {
		Preconditions.checkNotNull(resetPassword.getUserId());
		Preconditions.checkNotNull(resetPassword.getNewPassword());
		Preconditions.checkNotNull(resetPassword.getContext());
		try {
			signingLogger.get().log("Password reset for user \"%s\" issued %s.", resetPassword.getUserId(),
				resetPassword.getContext().toString());
			final PasswordResetResult result = passwordService.get().resetPassword(
				resetPassword.getUserId(), resetPassword.getNewPassword(), resetPassword.getContext());
			// As with a change, token handling runs only when the reset actually succeeded.
			if (result.didPasswordChangeSucceed()) {
				userSessionTokenService.get().handlePasswordChange(userId(resetPassword.getUserId()));
			}
			return result;
		}
		catch (PasswordServiceException e) {
			signingLogger.get().log("There was a service exception while trying to reset the password of user \"%s\".", resetPassword.getUserId());
			throw new PasswordServiceViolationException(e);
		}
	}

	/**
	 * Gets the {@link AuthUserBean} corresponding to the given user name.
	 *
	 * @param userName the given user name.
	 * @return the {@link AuthUserBean} converted from the user in the user store.
	 */
	private AuthUserBean getAuthUserBean(final String userName) {
		// The store result must be a PersistentUser, so a store returning another type fails here
		// with ClassCastException.
		return AuthUserBeanImpl.convert(
			userStore.get().getByIdentity(userName));
	}

	private void updateUser(final AuthUserBean user) {
		userStore.get().update(user);
	}

	/**
	 * Handles a password letter order.
	 *
	 * @param userId   the id of the user to resend the password letter for.
	 * @param issuerId the id of the issuing user.
	 */
	public void orderPassword(final UserId userId, final UserId issuerId) {

		final AuthUserBean user = getAuthUserBean(userId.getValue());

		// The order date comes from the time provider, not the system clock.
		final PasswordOrder passwordOrder = PasswordOrder.builder()
			.issuer(issuerId.getValue())
			.dateOfOrder(timeProvider.get().getCurrentInstant())
			.build();
		user.setPasswordOrder(passwordOrder);
		// The order is stored before logging and event publishing; if the update throws, neither
		// of them happens.
		updateUser(user);

		signingLogger.get().log("User \"%s\" ordered a new password letter for user \"%s\".", issuerId.getValue(), userId.getValue());

		// An ordered letter counts as a password change for session tokens, as a successful change
		// or reset does.
		userSessionTokenService.get().handlePasswordChange(userId);
		// The event is published last, only after the store update, signed log and token handling
		// have all completed.
		userPasswordEventFactory.get().publishPasswordLetterOrderedEvent(userId);
	}

	/**
	 * Returns the password change enforcement instruction set for the user.
	 *
	 * @param userId the user name.
	 * @return the password change enforcement instruction or {@link Optional#empty()} if it is not set.
	 */
	public Optional<PasswordChangeEnforcement> getPasswordChangeEnforcement(final String userId) {
		// A null id fails fast; an empty result means the user has no enforcement set, not that
		// the user is missing.
		Preconditions.checkNotNull(userId);
		final AuthUserBean user = getAuthUserBean(userId);
		return ofNullable(user.getPasswordChangeEnforcement());
	}

}
