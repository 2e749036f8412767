/*
 * Response payload for an mTAN token: an anonymized phone number with an optional label and a
 * default-number flag. Only number carries @NotNull.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonTypeName(MyMtanTokenData.MY_MTAN_TOKEN_TYPE)
public class MyMtanTokenData {

	public static final String MY_MTAN_TOKEN_TYPE = "my.token.mtan";

	@Schema(description = "Optional label of the phone number.")
	private String label;
	@NotNull
	@Schema(description = "The anonymized phone number.")
	private String number;
	/**
	 * A primitive boolean, so it reads false after the no-argument constructor and can never be
	 * null.
	 */
	@Schema(description = "Indicates, whether this is the default number.")
	private boolean defaultNumber;
}
