package com.taldezo.iam.common.application;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.FieldDefaults;

/**
 * UserParam represents a user based on the user id.
 * It links a resource URI parameter,
 * the user id contained in this parameter and the user identity representation.
 */
@Value
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class UserParam {
	UserIdentity userIdentity;

	/**
	 * Internal id produced by the transformer. It can differ from the value returned by
	 * getUriUserId.
	 */
	public UserId getUserId() {
		return userIdentity.id();
	}

	/**
	 * Returns the username exactly as it appeared in the URI, before any transformation.
	 */
	public String getUriUserId() {
		return userIdentity.providedUsername().getValue();
	}
}
