/*
 * Records which user got a VASCO OTP, who assigned it and when, plus an optional additional info
 * and comment. The constructor rejects a null user id, assigner or Optional, and it trims the two
 * texts. The factory method takes these values from the assign parameters and stamps the current
 * time.
 */
package com.taldezo.iam.admin.domain.model.token.vasco;

import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpAssignParameters;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Builder
@Data
public final class VascoOtpAssignment {
	private final String userId;
	private final String assignedBy;
	private final Date assignmentDate;
	private final Optional<String> additionalInfo;
	private final Optional<String> comment;

	public boolean hasAdditionalInfo() {
		return additionalInfo.isPresent();
	}

	public boolean hasComment() {
		return comment.isPresent();
	}

	private VascoOtpAssignment(String userId, String assignedBy, Date assignmentDate, Optional<String> additionalInfo, Optional<String> comment) {
		this.userId = Objects.requireNonNull(userId);
		this.assignedBy = Objects.requireNonNull(assignedBy);
		this.assignmentDate = assignmentDate;
		this.additionalInfo = trimToOptionalEmpty(Objects.requireNonNull(additionalInfo));
		this.comment = trimToOptionalEmpty(Objects.requireNonNull(comment));
	}



	public static VascoOtpAssignment fromParameters(VascoOtpAssignParameters params, String assignedBy){
		// The assignment date is the moment this factory is called, not a value from the
		// parameters.
		return new VascoOtpAssignment(params.getUserId(),assignedBy,new Date(),params.getAdditionalInformation(),params.getComment());
	}

	private Optional<String> trimToOptionalEmpty(Optional<String> optional) {
		// Blank text becomes empty: trimToNull returns null, and map turns that into an empty
		// Optional, so Optional.of("  x ") gives "x" and Optional.of("   ") gives empty.
		return optional.map(StringUtils::trimToNull);
	}
}
