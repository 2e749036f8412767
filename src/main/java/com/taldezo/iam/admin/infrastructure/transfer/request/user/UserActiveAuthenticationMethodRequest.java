/*
 * Holds the one value that switches a user's active authentication method, bound from JSON through
 * the Lombok @Data accessors.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class UserActiveAuthenticationMethodRequest {
	/**
	 * Only null is rejected. The value is a plain string with no pattern or enum constraint, so
	 * the methods listed in the schema text are only documentation at this level.
	 */
	@NotNull
	@Schema(
			description = "The new active authentication method. Allowed values are configurable, defaults are: "
					+ "<ul> " + "<li>PASSWORD</li> " + "<li>VASCO</li> " + "<li>CRONTO</li> " + "<li>SECURID</li> "
					+ "<li>MTAN</li> " + "<li>OATH_OTP</li> " + "<li>MATRIX</li> " + "<li>EMAILOTP</li> "
					+ "<li>CERT</li> " + "</ul>" + " This list is configurable in REST API Configuration - User Provisioning Settings - Allowed Active Authentication Methods.")
	private String method;
}
