/*
 * Describes a user's validity window with optional bounds at both ends. It is bound from JSON
 * through the Lombok @Data accessors and tagged by the type name constant.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(UserValidityPeriodRequest.USER_VALIDITY_PERIOD_TYPE)
public class UserValidityPeriodRequest {
	public static final String USER_VALIDITY_PERIOD_TYPE = "user.validity-period";

	/**
	 * Either field may be null on its own, which gives an open start, an open end or an unbounded
	 * period.
	 */
	@Nullable
	@Schema(nullable = true, description = "The date from which the user became or will become valid - if not set, the user has always been valid (optional).")
	private Date from;
	@Nullable
	@Schema(nullable = true, description = "The date until the user will be or has been valid - if not set, the user will always be valid (optional).")
	private Date until;
}
