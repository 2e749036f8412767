package com.taldezo.iam.admin.application.service.license;

import com.taldezo.iam.admin.domain.model.analytics.ConfigAnalytics;

/**
 * A port for a class that knows how to gather the analytics data for the current configuration.
 */
public interface ConfigAnalyticsService {

	/**
	 * @return the current configuration analytics data.
	 */
	ConfigAnalytics retrieveConfig();

}
