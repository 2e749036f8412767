package com.taldezo.iam.flow.shared.domain.service.identification;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

/** Service that checks whether a user with a given UserId is valid. */
public interface UserValidityService {

	/**
	 * Check if a user is identified by the provided identity. Also checks if the identified user is valid.
	 * If temporary locking checks are enabled, also checks if the user is temporarily locked.
	 */
	IdentificationResult checkValidity(UserIdentity userIdentity);
}
