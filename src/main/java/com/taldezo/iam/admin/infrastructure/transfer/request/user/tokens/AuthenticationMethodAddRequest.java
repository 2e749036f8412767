/*
 * Request body naming one authentication method to add to a user. Lombok supplies constructors,
 * accessors and equality, and validation rejects a missing method.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode()
@ToString()
@Data
public class AuthenticationMethodAddRequest {

	@NotNull
	@Schema(description = "The authentication method to add.")
	private String method;
	
}
