/*
 * Response payload for one administrator's statistics, nesting login figures in a history object;
 * Lombok-generated equality compares the nested history field by field.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.administrator;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

/**
 * The statistics of a specific administrator.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class AdministratorStatisticsData {

	/**
	 * Starts as an empty history, so the getter yields a non-null object unless the setter stores
	 * null.
	 */
	@Schema(description = "Administrator login history statistics.")
	private AdministratorHistoryData loginHistory = new AdministratorHistoryData();

	/**
	 * History with respect to logins.
	 */
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	public static class AdministratorHistoryData {

		/**
		 * Both counts are primitives that default to zero, while the dates below stay null until
		 * set.
		 */
		@Schema(description = "Number of total logins.")
		private int totalLogins;

		@Schema(description = "Number of failed logins.")
		private int failedLogins;

		@Schema(description = "Date of most recent successful login.")
		private Date latestSuccessfulLogin;

		@Schema(description = "Date of most recent login attempt.")
		private Date latestLoginAttempt;

		@Schema(description = "Date of first login.")
		private Date firstLogin;

	}

}
