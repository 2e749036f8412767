/*
 * Creates and renews remember-me tokens. createToken generates a random secret and stores a new
 * token that holds only the secret's hash, the current time and the request metadata; it returns
 * both the token and the raw secret. renewToken has the token renew its own secret and then saves
 * it.
 */
package com.taldezo.iam.authentication.domain.service.rememberme;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeTokenResult;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeRequestMetadata;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecret;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeToken;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import static com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecret.randomRememberMeSecret;
import static com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenId.newRememberMeTokenId;

public final class RememberMeTokenGenerationServiceImpl implements RememberMeTokenGenerationService {

	private final Provider<RememberMeTokenRepository> repository;
	private final Provider<RememberMeRequestMetadata> requestMetadata;
	private final TimeProvider time;

	@Inject
	RememberMeTokenGenerationServiceImpl(Provider<RememberMeTokenRepository> repository,
										 Provider<RememberMeRequestMetadata> requestMetadata,
										 TimeProvider time) {
		this.repository = repository;
		this.requestMetadata = requestMetadata;
		this.time = time;
	}

	@Override
	public RememberMeTokenResult createToken(final UserId iamUserId) {
		// Only the hash goes into the stored token, so the raw secret reaches the caller only
		// through the returned result.
		final RememberMeSecret secret = randomRememberMeSecret();
		final RememberMeToken token = RememberMeToken.builder()
				.id(newRememberMeTokenId())
				.iamUserId(iamUserId)
				.secretHash(secret.hash())
				.firstUsedAt(time.getCurrentInstant())
				.firstRequest(requestMetadata.get())
				.time(time)
				.build();

		repository.get().insert(token);

		return new RememberMeTokenResult(token, secret);
	}

	@Override
	public RememberMeTokenResult renewToken(final RememberMeToken token) {
		RememberMeSecret newSecret = token.renewSecret(requestMetadata.get());
		// update runs after renewSecret, so the repository receives the token as it stands after
		// renewal; the same token object is returned.
		repository.get().update(token);
		return new RememberMeTokenResult(token, newSecret);
	}

}
