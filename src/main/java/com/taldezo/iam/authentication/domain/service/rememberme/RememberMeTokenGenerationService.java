/*
 * Creates a remember-me token for a user or renews an existing one, returning the token together
 * with its secret.
 */
package com.taldezo.iam.authentication.domain.service.rememberme;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeTokenResult;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeToken;

public interface RememberMeTokenGenerationService {
	RememberMeTokenResult createToken(UserId iamUserId);

	RememberMeTokenResult renewToken(RememberMeToken outdatedToken);
}
