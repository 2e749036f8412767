/*
 * Response payload that hands the client an email-change context string, which the client must
 * send back when verifying the change.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Context for the email change verification.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonTypeName(MyEmailChangeData.MY_EMAIL_CHANGE_TYPE)
public class MyEmailChangeData {

	public static final String MY_EMAIL_CHANGE_TYPE = "my.email.change";

	@NotNull
	@Schema(description = "The context of the change to be sent when verifying the change.")
	private String context;
}
