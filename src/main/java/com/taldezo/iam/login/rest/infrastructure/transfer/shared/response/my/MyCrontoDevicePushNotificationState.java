/*
 * Response payload describing a device's push notification state: a status string plus two flags
 * for whether the user allowed push and whether the device has set its push ID. Lombok generates
 * the getters, setters, equality and the no-argument and all-argument constructors.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class MyCrontoDevicePushNotificationState {
	/**
	 * Bean validation requires a non-null status, but nothing here checks that the string matches
	 * the two boolean flags.
	 */
	@NotNull
	@Schema(description = "Status of push notifications for this device, which can be 'disallowed', " +
		"'push-id-not-set' or 'enabled'.")
	private String status;
	@Schema(description = "Determines whether push notifications have been allowed for this device by the user.")
	private boolean allowed;
	@Schema(description = "Determines whether the push ID is set for this device, which is done by the device " +
		"itself.")
	private boolean pushIdSet;
}
