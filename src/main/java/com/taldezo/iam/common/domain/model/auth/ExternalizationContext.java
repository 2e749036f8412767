/*
 * Lombok builders and getters for a client-held token: the outer class carries the encrypted JWT
 * string, and the nested class the content it is read back into.
 */
package com.taldezo.iam.common.domain.model.auth;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * State handed to a client between two requests: an encrypted JWT that only the server can read
 * back into its content.
 */
@Value
@Builder
public class ExternalizationContext {

	String jwt;

	/**
	 * The readable content of the JWT: the user it belongs to, when it expires and the values kept
	 * for the next request.
	 */
	@Value
	@Builder
	public static class ExternalizationContextContent {

		String userId;
		Date expirationDate;
		@Singular
		Map<String, String> values;
	}
}
