package com.taldezo.iam.oauth2.domain.service.credential;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2AccessInfo;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;

/**
 * Access token validation. A failure carries the status of the check that failed; a success
 * carries the token and the user.
 */
public interface OAuth2AccessTokenValidationService {

	/**
	 * Validates the access token and returns successfully relevant information, in case the token is valid. The validation
	 * takes into account multiple aspects like a client lock-out and a user check.
	 *
	 * @return access information if token is valid.
	 */
	Result<OAuth2AccessInfo, OAuth2ValidationResult> validateAccessToken(RawOAuth2Token rawToken);
}
