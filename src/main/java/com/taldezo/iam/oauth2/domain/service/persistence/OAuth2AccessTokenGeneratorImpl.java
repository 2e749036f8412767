/*
 * Issues an OAuth2 access token and records it. A new token record of the OAuth2 type is requested
 * from the data provider. Its generation date, the requested scopes and binding, the session's
 * client and session ids, and the claims loaded or evaluated for the session's user feed the token
 * generator. The raw token is paired with the hash function, copied into the table record with the
 * configured lifetime, assigned to the session's user, and returned together with that record.
 */
package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.password.hash.RawPasswordHash;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;
import com.taldezo.iam.oauth2.domain.model.token.AccessTokenInfo;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenTableAccessToken;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2TokenWithHash;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;
import com.taldezo.iam.oauth2.domain.service.OAuth2AccessTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenGenerator;
import com.taldezo.iam.oauth2.domain.service.token.TokenGeneratorData;

import lombok.Builder;
import lombok.NonNull;

@Builder
public final class OAuth2AccessTokenGeneratorImpl implements OAuth2AccessTokenGenerator {

	@NonNull
	private final TokenDataProvider tokenDataProvider;
	@NonNull
	private final OAuth2TokenGenerator tokenGenerator;
	@NonNull
	private final RawPasswordHash passwordHash;
	@NonNull
	private final OAuth2AccessTokenClaimsService claimsService;
	/**
	 * Lifetime handed to the table-token factory; being a primitive, it is 0 when the builder
	 * never sets it.
	 */
	private final int accessTokenExpiresIn;


	@Override
	public OAuth2RawAccessTokenContainer generateAndAssignAccessToken(SessionInfo session, AccessTokenInfo accessTokenInfo)
			throws PersisterException {
		// Step 1: create new token bean
		TokenBean accessTokenDelegate = tokenDataProvider.createNewToken(KnownTokenTypes.OAUTH2.getId());

		// Step 2: generate raw OAuth2Token
		TokenGeneratorData tokenInfo = new TokenGeneratorData(
				accessTokenDelegate.getGenerationDate(),
				accessTokenInfo.scopes(),
				accessTokenInfo.tokenBinding(),
				session.getClientId(),
				session.getSessionId(),
				claimsService.loadOrEvaluateAccessTokenClaims(accessTokenInformation(session, accessTokenInfo)));
		// Wrapping the generated token with the hash function keeps the raw value, which goes back
		// to the caller, next to its hash.
		RawOAuth2TokenWithHash rawAccessToken = new RawOAuth2TokenWithHash(tokenGenerator.generateToken(tokenInfo), passwordHash);

		// Step 3: populate fields of raw access token into OAuth2TokenTableAccessToken
		OAuth2TokenTableAccessToken accessToken = OAuth2TokenTableAccessToken
				.createOAuth2AccessToken(accessTokenDelegate, rawAccessToken, session, accessTokenInfo, accessTokenExpiresIn);
		// Assignment runs only after the record has been populated from the raw token and session,
		// so the filled delegate is what the provider receives; the session's username is passed
		// for both user arguments.
		tokenDataProvider.assign(accessToken.getDelegate(), session.getUsername(), session.getUsername());

		return new OAuth2RawAccessTokenContainer(accessToken, rawAccessToken);
	}


	/**
	 * Claim lookup input: the session's user, client and session ids, plus the scopes requested
	 * for this token.
	 */
	private static OAuth2TokenInformation accessTokenInformation(SessionInfo session, AccessTokenInfo accessTokenInfo) {
		return new OAuth2TokenInformation(session.getUsername(), accessTokenInfo.scopes(), session.getClientId(), session.getSessionId());
	}
}
