/*
 * Access token value that rejects null, empty or whitespace-only strings by raising
 * ViolationException.
 */
package com.taldezo.iam.login.api.domain.model.oauth2;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

public record AccessToken(String value) {

	public AccessToken {
		// The null test comes first so that isBlank is never called on null.
		ViolationException.checkTrue(
				value != null && !value.isBlank(),
				"Access Token must not be blank");
	}
}
