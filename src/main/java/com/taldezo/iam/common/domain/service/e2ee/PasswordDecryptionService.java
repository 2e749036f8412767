package com.taldezo.iam.common.domain.service.e2ee;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.application.configuration.e2ee.PasswordDecryptionConfig;

import java.util.Optional;

/**
 * E2EE service that uses asymmetric public key encryption for the password, decrypting it on the server side with the private key.
 */
@LogicForConfig(PasswordDecryptionConfig.class)
public interface PasswordDecryptionService {

	/**
	 * Decrypts the passed password.
	 *
	 * @param password
	 *            The encrypted password
	 * @param session
	 *            The e2e session
	 * @return The plaintext password, wrapped in an Optional. Returns an empty Optional if the decryption failed for any reason.
	 */
	Optional<Password> decryptPassword(Password password, E2eEncryptionSession session);

	/**
	 * Creates and returns an e2e session.
	 *
	 * @return the e2e session generated
	 */
	E2eEncryptionSession createE2eEncryptionSession(E2eEncryptionSession.E2eEncryptionUseCase useCase);

	/**
	 * Perform service-specific handling after a failed password check.
	 *
	 * @param e2eEncryptionSession
	 *            The e2e session (e.g. containing the nonce)
	 */
	void handleFailedPasswordCheck(E2eEncryptionSession e2eEncryptionSession);
}
