/*
 * Ends remember-me login on logout when configured to remove the cookie. It reads the remember-me
 * secret from the current request, deletes the cookie from the response, deletes the stored token
 * matching the secret's hash, and logs the deletion. Request, response, repository and principal
 * are injected as providers and resolved only when logout needs them.
 */
package com.taldezo.iam.authentication.domain.service.rememberme;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeRequest;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeResponse;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecret;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecretHash;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenRepository;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig.LogoutBehaviour.REMOVE_COOKIE;
import static java.lang.String.format;

@Builder @AllArgsConstructor(onConstructor_ = {@Inject})
public class RememberMeLogoutServiceImpl implements RememberMeLogoutService {

	private final RememberMeConfig.LogoutBehaviour logoutBehaviour;
	private final Provider<RememberMeRequest> request;
	private final Provider<RememberMeResponse> response;
	private final Provider<RememberMeTokenRepository> tokenRepository;
	private final Provider<PrincipalInfo> principalInfo;
	private final SigningLogger signingLogger;
	private final HelpdeskLogger helpdeskLogger;

	@Override
	public void logout() {
		// Any other logout behaviour leaves cookie and token untouched, and without a secret in
		// the request nothing is deleted or logged.
		if (logoutBehaviour == REMOVE_COOKIE) {
			Optional<RememberMeSecret> secret = request.get().findRememberMeSecret();
			if (secret.isPresent()) {
				response.get().deleteRememberMeCookie();
				RememberMeSecretHash hash = secret.get().hash();
				tokenRepository.get().deleteBy(hash);
				// The user may be unknown; the deletion is still logged, only without a user.
				Optional<UserId> userId = principalInfo.get().getKnownIdentity().map(UserIdentity::id);
				logCookieDeletion(userId, hash);
			}
		}
	}

	// The signing log always receives one message, naming the user when known. The helpdesk log
	// gets an entry only for a known user, keyed by the user id's value.
	private void logCookieDeletion(final Optional<UserId> userId, final RememberMeSecretHash hash) {
		String message = format("Deleted Remember-Me cookie and token with hash %s for unknown user.", logSafeQuote(hash));
		if (userId.isPresent()) {
			message = format("Deleted Remember-Me cookie and token with hash %s for user %s.",
					logSafeQuote(hash), logSafeQuote(userId.get().getValue()));

			helpdeskLogger.log(userId.get().getValue(), message);
		}

		signingLogger.log(message);
	}

}
