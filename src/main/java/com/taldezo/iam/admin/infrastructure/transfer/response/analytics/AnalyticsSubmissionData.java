package com.taldezo.iam.admin.infrastructure.transfer.response.analytics;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Analytics data submitted together with a wrapped key and an access token.
 */
@Getter
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AnalyticsSubmissionData {

	/**
	 * The analytics data.
	 */
	private String data;

	/**
	 * The wrapped key.
	 */
	private String wrappedKey;

	/**
	 * The access token for the analytics data.
	 */
	private String accessToken;
}
