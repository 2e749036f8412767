/*
 * Reports account license counts, split into assigned or unassigned and active or inactive, as a
 * Jackson-serialized Lombok data object; the all-arguments constructor takes the four counts in
 * field order, so reordering the fields changes its signature.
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
@JsonTypeName(VascoCrontoLicenseData.VASCO_CRONTO_LICENSE_INFORMATION_TYPE)
public class VascoCrontoLicenseData {

	public static final String VASCO_CRONTO_LICENSE_INFORMATION_TYPE = "token.vasco-cronto.license.information";

	/**
	 * These are primitive ints, so a count never set after the no-args constructor serializes as 0
	 * rather than being absent.
	 */
	@Schema(description = "Number of assigned, active licenses (Cronto accounts).")
	private int assignedActive;

	@Schema(description = "Number of assigned, inactive licenses (Cronto accounts).")
	private int assignedInactive;
	
	@Schema(description = "Number of unassigned, active licenses (Cronto accounts).")
	private int unassignedActive;

	@Schema(description = "Number of unassigned, inactive licenses (Cronto accounts).")
	private int unassignedInactive;
}
