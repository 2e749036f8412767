/*
 * Mutable response payload for the signed-in user: the two most recent successful authentication
 * dates plus optional free-form context data.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@JsonTypeName(UserData.USER_SELF_TYPE)
@Schema(ref = "#/components/schemas/UserDataOverride")
public class UserData {

	public static final String USER_SELF_TYPE = "user.self";

	private Date latestSuccessfulAuthentication;
	private Date secondLatestSuccessfulAuthentication;
	/**
	 * May be null; values are untyped Objects, serialized however Jackson handles each runtime
	 * type.
	 */
	@Nullable
	private Map<String, Object> contextData;
}
