/*
 * Response bean reporting a user's login history and self-service counters, split into two nested
 * beans that Lombok's @Data gives getters, setters, equals, hashCode and toString. The outer
 * object and each map field are created at construction, so a new instance holds empty nested
 * objects and maps, not nulls. Fields whose schema carries the x-internal extension property are
 * flagged that way in the generated OpenAPI description.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Data
@JsonTypeName(UserStatisticsData.USER_STATISTICS_TYPE)
public class UserStatisticsData {

	public static final String USER_STATISTICS_TYPE = "user.statistics";

	@Schema(description = "User login history statistics.")
	private HistoryData loginHistory = new HistoryData();

	@Schema(description = "User self service statistics.")
	private SelfServiceData selfService = new SelfServiceData();

	@Data
	public static class HistoryData {

		@Schema(description = "Number of total logins.")
		private int totalLogins;

		@Schema(description = "Number of failed logins.")
		private int failedLogins;

		@Schema(description = "Number of failed logins by authentication method. The key " +
				"corresponds to the authentication method, the value to the number of failed " +
				"logins with this authentication method. Currently, these counters are managed " +
				"by the flow-based authentication only.")
		private Map<String, Integer> failedLoginsByAuthenticationMethod = new HashMap<>();

		@Schema(description = "Time of latest failed authentication attempt by authentication " +
				"method. The key corresponds to the authentication method, the value to the time " +
				"of the latest failed attempt with this authentication method. Currently, these " +
				"values are managed by the flow-based authentication only.",
				extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
		private Map<String, Date> latestFailedLoginAttemptsByAuthenticationMethod = new HashMap<>();

		@Schema(description = "Number of failed logins before the latest successful login.",
				extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
		private int failedLoginsBeforeLatestSuccessfulLogin;

		@Schema(description = "Date of most recent successful login.")
		private Date latestSuccessfulLogin;

		@Schema(description = "Date of second most recent successful login.",
				extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
		private Date secondLatestSuccessfulLogin;

		@Schema(description = "Date of most recent login attempt.")
		private Date latestLoginAttempt;

		@Schema(description = "Date of first login.")
		private Date firstLogin;

		@Schema(description = "Last Airlock WAF session ID.",
				extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
		private String lastAirlockSessionId;

		@Schema(description = "Date of last Airlock WAF session ID update.",
				extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
		private Date lastAirlockSessionIdUpdate;
	}

	@Data
	public static class SelfServiceData {

		/**
		 * Primitive boolean, so it reads false on a new instance.
		 */
		@Schema(description = "Indicates whether the user registered himself.")
		private boolean selfRegistered;

		@Nullable
		@Schema(description = "Date of self-registration (optional).")
		private Date selfRegistrationDate;

		@Schema(description = "Number of unlock attempts.")
		private int unlockAttempts;

		@Nullable
		@Schema(description = "Date of most recent unlock attempt (optional).")
		private Date latestUnlockAttempt;
	}
}
