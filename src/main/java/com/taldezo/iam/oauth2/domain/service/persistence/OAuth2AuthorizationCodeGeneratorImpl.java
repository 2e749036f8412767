/*
 * Issues an authorization code. A fresh OAuth2-type token record is created, and a random raw code
 * is produced without any claims or session data. The code is paired with the hash function and
 * copied into the record along with the code request, the session and the configured lifetime. The
 * record is then assigned to the session's user. Unlike the access token path, only the raw code
 * with its hash is returned, not the stored record.
 */
package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.password.hash.RawPasswordHash;
import com.taldezo.iam.oauth2.domain.model.token.AuthorizationCodeInfo;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenTableAuthorizationCode;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2TokenWithHash;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2RandomTokenGenerator;

import lombok.Builder;
import lombok.NonNull;

@Builder
public final class OAuth2AuthorizationCodeGeneratorImpl implements OAuth2AuthorizationCodeGenerator {

	@NonNull
	private final TokenDataProvider tokenDataProvider;
	@NonNull
	private final OAuth2RandomTokenGenerator randomTokenGenerator;
	@NonNull
	private final RawPasswordHash passwordHash;
	/**
	 * Lifetime passed to the table factory; it is 0 if the builder leaves it unset.
	 */
	private final int authorizationCodeExpiresIn;


	@Override
	public RawOAuth2TokenWithHash generateAndAssignAuthzCodeToken(AuthorizationCodeInfo authCodeInfo, SessionInfo sessionInfo) throws PersisterException {
		TokenBean delegate = tokenDataProvider.createNewToken(KnownTokenTypes.OAUTH2.getId());
		RawOAuth2Token token = randomTokenGenerator.generateToken();
		RawOAuth2TokenWithHash rawAuthzToken = new RawOAuth2TokenWithHash(token, passwordHash);
		OAuth2TokenTableAuthorizationCode authzCode = OAuth2TokenTableAuthorizationCode.createOAuth2AuthorizationCode(delegate, rawAuthzToken, authCodeInfo, sessionInfo, authorizationCodeExpiresIn);
		// The record is assigned only once it is fully populated; the same username fills both
		// user arguments.
		this.tokenDataProvider.assign(authzCode.getDelegate(), sessionInfo.getUsername(), sessionInfo.getUsername());
		return rawAuthzToken;
	}
}
