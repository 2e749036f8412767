/*
 * Builds usage analytics from the configuration analytics that ConfigAnalyticsService returns.
 */
package com.taldezo.iam.admin.application.service.license;

import com.taldezo.iam.admin.domain.model.analytics.UsageAnalytics;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public class UsageDataService {

	private final Provider<ConfigAnalyticsService> configService;

	@Inject
	public UsageDataService(Provider<ConfigAnalyticsService> configService) {
		this.configService = configService;
	}

	/**
	 * The service is fetched from the provider on each call rather than held directly.
	 */
	public UsageAnalytics retrieveUsageAnalytics() {
		return new UsageAnalytics(configService.get().retrieveConfig());
	}

}
