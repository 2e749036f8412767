/*
 * Carries whether a user's token has a pending activation-letter order and, if so, when and by
 * whom, as a Lombok data object that Jackson serializes under the type name held in the constant.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Data;

@Data
@JsonTypeName(UserVascoTokenActivationLetterOrderStatusData.USER_VASCO_TOKEN_ACTIVATION_LETTER_ORDER_STATUS_TYPE)
public class UserVascoTokenActivationLetterOrderStatusData {

	public static final String USER_VASCO_TOKEN_ACTIVATION_LETTER_ORDER_STATUS_TYPE = "user.token.vasco.activation-letter.order";

	@NotNull
	@Schema(description = "Indicates, whether currently an activation letter is ordered.")
	private boolean ordered;

	/**
	 * Stays null when no letter is ordered, as orderedBy does.
	 */
	@Schema(description = "The order date of a new activation letter (if ordered).")
	private Date orderDate;

	@Schema(description = "The user that ordered a new activation letter (if ordered).")
	private String orderedBy;

}
