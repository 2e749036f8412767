/*
 * Read-only response payload for a device token, with final fields that are set once through the
 * generated all-argument constructor. Its parameters follow declaration order: validTo, serial,
 * label, latestUsageDate.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@JsonTypeName(MyDeviceTokenData.MY_DEVICE_TOKEN_TYPE)
public final class MyDeviceTokenData {

	/**
	 * Gives the logical type name that Jackson uses whenever it writes type information for this
	 * class; changing it changes what clients see.
	 */
	public static final String MY_DEVICE_TOKEN_TYPE = "my.token.device-token";

	@NotNull
	@Schema(description = "Expiration date of the device token.")
	private final Date validTo;
	@Schema(description = "Serial number of the device token (optional).")
	private final String serial;
	@Schema(description = "Label of the device token (optional).")
	private final String label;
	@Schema(description = "Latest usage date of the device token.")
	private final Date latestUsageDate;
}
