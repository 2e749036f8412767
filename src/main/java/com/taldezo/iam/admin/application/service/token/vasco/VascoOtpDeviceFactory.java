/*
 * Builds the admin-side VascoOtpDevice aggregate from a VascoToken and maps each of the token's
 * assignments to a VascoOtpAssignment. The repository calls convert both for single lookups and
 * for each token in a filtered list.
 */
package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpAssignment;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDevice;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class VascoOtpDeviceFactory {

	@Inject
	public VascoOtpDeviceFactory() {
	}

	/**
	 * Converts a VASCO token to its VASCO OTP aggregate. The given token object is considered up to date and will
	 * not be re-read from the persistence.
	 */
	public VascoOtpDevice convert(VascoToken token) {
		// Nullable token dates become Optional.empty() rather than null, while the serial id,
		// active flag and usage count are copied as they are.
		return VascoOtpDevice.builder()
				.deviceId(VascoOtpDeviceId.vascoOtpDeviceId(token.getSerialId()))
				.enabled(token.isActive())
				.activationDate(Optional.ofNullable(token.getActivationDate()))
				.firstUsageDate(Optional.ofNullable(token.getFirstUsageDate()))
				.lastUsageDate(Optional.ofNullable(token.getLatestUsageDate()))
				.totalUsages(token.getTotalUsages())
				.validFrom(Optional.ofNullable(token.getValidityRange().getFromDate()))
				.validTo(Optional.ofNullable(token.getValidityRange().getToDate()))
				.assignedUsers(assignedUsers(token))
				.build();
	}

	private Set<VascoOtpAssignment> assignedUsers(final VascoToken token) {
		// Collecting into a set means assignments that compare equal end up as one entry.
		return token.getAssignments().stream().map(this::mapTokenAssignement).collect(Collectors.toSet());
	}

	private VascoOtpAssignment mapTokenAssignement(TokenAssignment assignment) {
		// Only additional information and comment are wrapped in Optional; user, assigner and
		// assignment date are passed through unchecked.
		return VascoOtpAssignment.builder()
				.userId(assignment.getUser())
				.assignedBy(assignment.getAssignmentUser())
				.assignmentDate(assignment.getAssignmentDate())
				.additionalInfo(Optional.ofNullable(assignment.getAdditionalInformation()))
				.comment(Optional.ofNullable(assignment.getComment()))
				.build();
	}
}
