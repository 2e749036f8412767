/*
 * Defines a step-wise authenticator: getNextResult turns one request credential, within a session
 * and with the user if already known, into an authentication result, and getAuthenticationSession
 * returns the TAN challenge session.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;

import java.util.Optional;

/**
 * Interface for matrix authenticators.
 */
public interface MatrixAuthenticator {
	/**
	 * The user comes as an Optional, so pass Optional.empty() rather than null when no user is
	 * known; this may throw AuthenticatorException.
	 */
	public AuthenticationResult getNextResult(AuthenticationSession authenticationSession, Credential requestCredential,
			Optional<PersistentUser> currentUser) throws AuthenticatorException;

	public TanChallengeSession getAuthenticationSession();
}
