/*
 * Gives the maintenance message detail page the configured locations data and languages, or no
 * settings when maintenance messages are not configured.
 */
package com.taldezo.iam.admin.application.service.settings.provider;

import com.taldezo.iam.admin.application.configuration.maintenancemessages.MaintenanceMessageConfiguration;
import com.taldezo.iam.admin.application.service.SettingsProvider;
import com.taldezo.iam.admin.application.service.settings.MaintenanceMessageSettings;
import com.taldezo.iam.admin.application.service.settings.Settings;
import com.taldezo.iam.admin.application.system.AdminappPage;

import lombok.AllArgsConstructor;

import java.util.Optional;

/**
 * Provides settings for maintenance message details on the server.
 */
@AllArgsConstructor
public class MaintenanceMessageDetailSettingsProvider implements SettingsProvider {

	/**
	 * When empty, map skips the lambda and getSettings returns empty, so no
	 * MaintenanceMessageSettings is built.
	 */
	private Optional<MaintenanceMessageConfiguration> config;

	@Override
	public AdminappPage page() {
		return AdminappPage.MAINTENANCE_MESSAGE_DETAIL;
	}

	@Override
	public Optional<Settings> getSettings() {
		return config.map(maintenanceConfig -> new MaintenanceMessageSettings(maintenanceConfig.getLocationsData(), maintenanceConfig.getLanguages()));
	}
}
