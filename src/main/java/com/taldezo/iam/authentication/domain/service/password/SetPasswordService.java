package com.taldezo.iam.authentication.domain.service.password;

import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.reset.PasswordResetResult;

import java.util.Optional;

/**
 * Sets an existing user's password.
 *
 */
public interface SetPasswordService {
	/**
	 * Sets the given password for this user.
	 *
	 * @param userToChange identification of the user whose password shall be changed
	 * @param newPassword the new password
	 * @return represents the result of attempting to set the password
	 */
	PasswordResetResult setPassword(UserIdentity userToChange, Password newPassword);

	/**
	 * Creates a new {@link E2eEncryptionSession} for the provided use case.
	 *
	 * @param useCase Use case for which a new session is required
	 * @return The optional containing the newly created {@link E2eEncryptionSession}, or an empty optional
	 */
	Optional<E2eEncryptionSession> createNewE2eEncryptionSession(E2eEncryptionSession.E2eEncryptionUseCase useCase);

	/**
	 * Handles a failed attempt to set the password.
	 */
	void handleFailedSetPasswordAttempt();
}
