/*
 * Creates an access token and a linked refresh token for a session, and assigns both persisted
 * records to the session's user. Instances come from Lombok's builder. The @NonNull fields make
 * construction throw a NullPointerException when a collaborator is missing, and unset lifetimes
 * default to 0. The generation method creates both records, draws a random refresh value, and
 * builds the access token from claims loaded for the session. It stores the access token, which
 * carries the refresh value, and then the refresh token, which references the access token. Any
 * PersisterException propagates unchanged.
 */
package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.password.hash.RawPasswordHash;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;
import com.taldezo.iam.oauth2.domain.model.token.AccessTokenInfo;
import com.taldezo.iam.oauth2.domain.model.token.LinkedTokenReference;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenTableAccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenTableRefreshToken;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2TokenWithHash;
import com.taldezo.iam.oauth2.domain.model.token.RefreshTokenInfo;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;
import com.taldezo.iam.oauth2.domain.service.OAuth2AccessTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2RandomTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenGenerator;
import com.taldezo.iam.oauth2.domain.service.token.TokenGeneratorData;

import lombok.Builder;
import lombok.NonNull;

/**
 * Use this instead of a plain {@link OAuth2TokenGenerator} to additionally generate and assign a refresh-token. The
 * {@link TokenBean}s of the refresh and access-token are assigned to the user of the {@link SessionInfo}.
 */
@Builder
public final class OAuth2AccessAndRefreshTokenGenerator {

	@NonNull
	private final TokenDataProvider tokenDataProvider;

	@NonNull
	private final OAuth2RandomTokenGenerator randomTokenGenerator;

	@NonNull
	private final OAuth2TokenGenerator accessTokenGenerator;

	@NonNull
	private final OAuth2AccessTokenClaimsService claimsService;

	@NonNull
	private final RawPasswordHash passwordHash;

	/**
	 * Passed unchanged to the refresh-token factory; the builder leaves it 0 unless it is set.
	 */
	private final int refreshTokenExpiresIn;

	/**
	 * Passed unchanged to the access-token factory; the builder leaves it 0 unless it is set.
	 */
	private final int accessTokenExpiresIn;

	/**
	 * Generates the access and refresh token and associates them to the {@link SessionInfo}.
	 */
	public OAuth2RawAccessTokenContainer generateAndAssignAccessAndRefreshToken(SessionInfo session,
			AccessTokenInfo tokenInfo) throws PersisterException {
		// The refresh record and its raw value are produced before the access token because the
		// access token is built with the raw refresh value at its creation.
		TokenBean refreshTokenDelegate = createToken();

		// The random refresh value is paired with the configured hash, so the raw value and its
		// hash travel together.
		RawOAuth2TokenWithHash rawRefreshTokenWithHash = new RawOAuth2TokenWithHash(randomTokenGenerator.generateToken(),
				passwordHash);

		TokenBean accessTokenDelegate = createToken();

		// The new access record's generation date is fed into token generation alongside scopes,
		// token binding, client id, session id and the claims.
		TokenGeneratorData tokenGeneratorData = new TokenGeneratorData(accessTokenDelegate.getGenerationDate(),
				tokenInfo.scopes(), tokenInfo.tokenBinding(), session.getClientId(), session.getSessionId(),
				claimsService.loadOrEvaluateAccessTokenClaims(accessTokenInformation(session, tokenInfo)));
		// The generator's output is paired with the same hash instance used for the refresh token.
		RawOAuth2TokenWithHash rawAccessTokenWithHash = new RawOAuth2TokenWithHash(
				accessTokenGenerator.generateToken(tokenGeneratorData), passwordHash);

		OAuth2TokenTableAccessToken accessToken = OAuth2TokenTableAccessToken.createOAuth2AccessToken(accessTokenDelegate,
				rawAccessTokenWithHash, session, tokenInfo, accessTokenExpiresIn, rawRefreshTokenWithHash);
		// The access token is assigned first, with the session's username in both user positions.
		tokenDataProvider.assign(accessToken.getDelegate(), session.getUsername(), session.getUsername());

		// The refresh token keeps the same scopes and a reference derived from the raw access
		// token, so it points back to the token it was issued with.
		OAuth2TokenTableRefreshToken refreshToken = OAuth2TokenTableRefreshToken.createOAuth2RefreshToken(refreshTokenDelegate,
				rawRefreshTokenWithHash, session,
				new RefreshTokenInfo(tokenInfo.scopes(), LinkedTokenReference.fromRawToken(rawAccessTokenWithHash)),
				refreshTokenExpiresIn);
		tokenDataProvider.assign(refreshToken.getDelegate(), session.getUsername(), session.getUsername());

		// The caller gets the persisted access token and both raw values; the refresh token object
		// itself is not returned.
		return new OAuth2RawAccessTokenContainer(accessToken, rawAccessTokenWithHash, rawRefreshTokenWithHash);
	}

	/**
	 * Input for the claims service, taken from the session's username, client id and session id
	 * plus the requested scopes.
	 */
	private static OAuth2TokenInformation accessTokenInformation(SessionInfo session, AccessTokenInfo tokenInfo) {
		return new OAuth2TokenInformation(session.getUsername(), tokenInfo.scopes(), session.getClientId(),
				session.getSessionId());
	}

	/**
	 * Both records are created with the same OAuth2 token type id.
	 */
	private TokenBean createToken() throws PersisterException {
		return tokenDataProvider.createNewToken(KnownTokenTypes.OAUTH2.getId());
	}
}
