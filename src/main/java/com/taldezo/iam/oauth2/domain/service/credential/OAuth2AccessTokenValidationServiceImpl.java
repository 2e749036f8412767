/*
 * Checks a presented access token in a fixed order and stops at the first failure. It loads the
 * token and verifies any token binding against the credential extracted from the current request.
 * It then loads the token's client and rejects it if locked, and finally resolves a valid user for
 * the token. Each failure maps to its own OAuth2ValidationStatus, and success bundles raw token,
 * loaded token and user into OAuth2AccessInfo. Storage errors while loading the token are rethrown
 * as StoreFailureException instead of becoming a validation failure.
 */
package com.taldezo.iam.oauth2.domain.service.credential;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2AccessInfo;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2TokenBindingCredential;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2TokenBindingCredentialExtractor;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationStatus;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenBindingVerifier;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import static com.taldezo.iam.base.misc.result.Result.failure;
import static com.taldezo.iam.base.misc.result.Result.result;

public class OAuth2AccessTokenValidationServiceImpl implements OAuth2AccessTokenValidationService {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2AccessTokenValidationServiceImpl.class);

	/**
	 * Each dependency is resolved through its Provider at call time, so a single instance can
	 * serve calls whose request context differs.
	 */
	private final Provider<OAuth2LoginTokenService> tokenService;
	private final Provider<OAuth2UserLoader> userLoader;
	private final Provider<OAuth2ClientLoader> clientLoader;
	private final Provider<OAuth2TokenBindingCredentialExtractor> bindingCredentialExtractor;
	private final Provider<OAuth2TokenBindingVerifier> bindingVerifier;

	@Inject
	public OAuth2AccessTokenValidationServiceImpl(
		Provider<OAuth2LoginTokenService> tokenService,
		Provider<OAuth2UserLoader> userLoader,
		Provider<OAuth2ClientLoader> clientLoader,
		Provider<OAuth2TokenBindingCredentialExtractor> bindingCredentialExtractor,
		Provider<OAuth2TokenBindingVerifier> bindingVerifier) {
		this.tokenService = tokenService;
		this.userLoader = userLoader;
		this.clientLoader = clientLoader;
		this.bindingCredentialExtractor = bindingCredentialExtractor;
		this.bindingVerifier = bindingVerifier;
	}

	@Override
	public Result<OAuth2AccessInfo, OAuth2ValidationResult> validateAccessToken(RawOAuth2Token rawToken) {
		// The credential is extracted before the token is loaded and whether or not the token
		// carries a binding; it is empty when the request presents none.
		final Optional<OAuth2TokenBindingCredential> bindingCredential = bindingCredentialExtractor.get().extract();
		final Optional<OAuth2AccessToken> accessToken = loadAndValidateAccessToken(rawToken, bindingCredential);
		// Empty covers both a token that could not be loaded and a binding that failed
		// verification, so both report BEARER_TOKEN_NOT_VALID with the same log line.
		if (accessToken.isEmpty()) {
			LOG.info("Request contains an invalid access token.");
			return failure(new OAuth2ValidationResult(OAuth2ValidationStatus.BEARER_TOKEN_NOT_VALID));
		}

		// The client is looked up by the id stored in the token, so a token stays tied to the
		// client it was issued to.
		final Optional<OAuth2Client> oAuth2Client = clientLoader.get().tryLoadClient(accessToken.get().getClientId());
		if (oAuth2Client.isEmpty()) {
			LOG.info("Client of access token not found in persistency or configuration: " +
				LogUtil.logSafeQuote(accessToken.get().getClientId().id()));
			return failure(new OAuth2ValidationResult(OAuth2ValidationStatus.CLIENT_NOT_FOUND));
		}
		// Any present lock info rejects the client, whatever its content.
		if (oAuth2Client.get().lockInfo().isPresent()) {
			LOG.info(String.format("Client with ID %s is locked", LogUtil.quote(oAuth2Client.get().clientId())));
			return failure(new OAuth2ValidationResult(OAuth2ValidationStatus.CLIENT_LOCKED));
		}

		// Reached only after the client checks pass; unlike the earlier failures, an empty user
		// yields USER_NOT_VALID without a log line here.
		final Optional<PersistentUser> validUser = userLoader.get().getValidUser(accessToken.get());
		if (validUser.isEmpty()) {
			return failure(new OAuth2ValidationResult(OAuth2ValidationStatus.USER_NOT_VALID));
		}

		return result(new OAuth2AccessInfo(rawToken, accessToken.get(), validUser.get()));
	}

	/**
	 * Loads the given access token and validates that it can be used.
	 *
	 * @return loaded access token if it is valid, otherwise empty.
	 */
	private Optional<OAuth2AccessToken> loadAndValidateAccessToken(
		RawOAuth2Token rawToken,
		Optional<OAuth2TokenBindingCredential> credential) {
		// Tokens without a binding pass the filter through orElse(true). A bound token passes only
		// if the verifier accepts it. For example, a bound token sent with no credential calls
		// verify(binding, Optional.empty()), and the verifier alone decides the outcome.
		return loadAccessToken(rawToken)
			.filter(accessToken -> accessToken.getTokenBinding()
				.map(tokenBinding -> bindingVerifier.get().verify(tokenBinding, credential))
				.orElse(true)
			);
	}

	private Optional<OAuth2AccessToken> loadAccessToken(RawOAuth2Token rawToken) {
		try {
			// No client check happens here; validateAccessToken loads and checks the client
			// afterwards from the token's client id.
			return tokenService.get().getAccessTokenWithoutClientIdValidation(rawToken.toTokenString());
		} catch (PersisterException e) {
			// Wraps the checked exception in an unchecked one that keeps the message and cause, so
			// a storage outage surfaces as an error rather than as an invalid token.
			throw new StoreFailureException("Error loading or updating access token: " + e.getMessage(), e);
		}
	}

}
