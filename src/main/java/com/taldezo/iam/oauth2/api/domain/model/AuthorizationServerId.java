/*
 * Immutable identifier for an authorization server, created only through the static factory. A
 * null id throws NullPointerException, and the value prints as the bare id.
 */
package com.taldezo.iam.oauth2.api.domain.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AuthorizationServerId {

	@NonNull
	String id;

	public static AuthorizationServerId authorizationServerId(String asId) {
		return new AuthorizationServerId(asId);
	}

	@Override
	public String toString() {
		return id;
	}
}
