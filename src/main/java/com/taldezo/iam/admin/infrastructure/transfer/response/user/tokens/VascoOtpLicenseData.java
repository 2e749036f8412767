/*
 * Reports device license counts in the same four assigned/active buckets as the account license
 * counts; an instance is built either empty and filled through setters, or in one call with all
 * four values in declaration order.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(VascoOtpLicenseData.VASCO_OTP_LICENSE_INFORMATION_TYPE)
public class VascoOtpLicenseData {

	public static final String VASCO_OTP_LICENSE_INFORMATION_TYPE = "token.vasco-otp.license.information";

	/**
	 * The buckets are stored separately, and nothing here derives or checks a total, so callers
	 * sum them if they need one.
	 */
	@Schema(description = "Number of assigned, active licenses (devices).")
	private int assignedActive;
	
	@Schema(description = "Number of assigned, inactive licenses (devices).")
	private int assignedInactive;
	
	@Schema(description = "Number of unassigned, active licenses (devices).")
	private int unassignedActive;
	
	@Schema(description = "Number of unassigned, inactive licenses (devices).")
	private int unassignedInactive;
}
