/*
 * Request body for creating a user: an optional password, plus any other JSON properties, which
 * the any-setter gathers into contextData. The property order puts password first when the object
 * is serialized.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonTypeName(UserCreateRequest.USER_CREATION_TYPE)
@JsonPropertyOrder("password")
@Schema(ref = "#/components/schemas/UserCreateRequestOverride")
public class UserCreateRequest {
	public static final String USER_CREATION_TYPE = "user.creation";

	@Nullable
	private String password;
	@Nullable
	private Map<String, Object> contextData;

	@JsonAnySetter
	public void setContextData(String key, Object value) {
		// The map is created on the first extra property, so contextData stays null for a body
		// that holds only a password. A repeated key keeps its last value.
		if (contextData == null) {
			contextData = new LinkedHashMap<>();
		}
		contextData.put(key, value);
	}
}
