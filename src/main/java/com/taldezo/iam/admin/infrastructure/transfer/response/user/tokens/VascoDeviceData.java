/*
 * Describes one token device's state and usage as a Jackson-serialized Lombok data object; the
 * relationship name under which its assignees are linked is kept as a constant beside the type
 * name.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Data;

@Data
@JsonTypeName(VascoDeviceData.VASCO_DEVICE_TYPE)
public class VascoDeviceData {

	public static final String VASCO_DEVICE_TYPE = "token.vasco.device";
	public static final String ASSIGNEES_RELATIONSHIP_NAME = "assignees";

	@NotNull
	@Schema(description = "Indicates whether this device is currently enabled.")
	private boolean enabled;

	/**
	 * Each date field stays null when unknown, unlike the primitive enabled flag and usage count,
	 * which default to false and 0.
	 */
	@Schema(description = "The date of the initial activation of this device.")
	private Date activationDate;

	@Schema(description = "The device is not valid before this date.")
	private Date validFrom;

	@Schema(description = "The device is not valid after this date.")
	private Date validTo;

	@Schema(description = "The date of first usage.")
	private Date firstUsageDate;
	
	@Schema(description = "The date of latest usage.")
	private Date latestUsageDate;

	@NotNull
	@Schema(description = "The number of usages of this device.")
	private int numberOfUsages;

}
