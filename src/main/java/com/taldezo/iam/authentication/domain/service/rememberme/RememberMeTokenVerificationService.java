/*
 * Declares remember-me checks: verifying a secret gives the matching token or a failure reason,
 * the token owner is identified by user id, and a JSP remember-me secret is validated, giving
 * empty when it is not accepted.
 */
package com.taldezo.iam.authentication.domain.service.rememberme;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspSecret;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspToken;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecret;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeToken;

import java.util.Optional;

public interface RememberMeTokenVerificationService {
	Result<RememberMeToken, RememberMeVerificationFailure> verifyToken(RememberMeSecret secret);

	IdentificationResult identifyTokenOwner(UserId iamUserId);

	Optional<RememberMeJspToken> verifyJspToken(RememberMeJspSecret jspSecret);

	/**
	 * Reasons a secret can fail verification: no token matches it, or the token found has expired.
	 */
	enum RememberMeVerificationFailure {
		REMEMBER_ME_TOKEN_NOT_FOUND,
		REMEMBER_ME_TOKEN_EXPIRED,
	}

}
