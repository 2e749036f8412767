/*
 * Holds the UI settings for authentication pages outside any flow, such as the logout disclaimer
 * page. It currently carries only the optional maintenance message settings, which it exposes
 * through an Optional instead of a Lombok getter.
 */
package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.flow.api.application.configuration.MaintenanceMessageUiSettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * The UI settings applied to all authentication pages that are not part of a flow.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
		description = "These settings apply to all UI pages that are not part of a flow, e.g. the logout disclaimer page. " +
				"For flow-specific settings, refer to \"Flow UIs\".",
		displayName = "Non-Flow UI Settings"
)
public final class NonFlowAuthenticationUiConfig {
	/**
	 * May be null when the property is not configured. Per its description, leaving it unset means
	 * no maintenance messages are shown on non-flow pages.
	 */
	@PluginProperty(
			displayName = "Maintenance Message UI Settings",
			description =
					"Settings to define if and how maintenance messages are displayed for pages that are not part of a flow. "
							+ "If this property is not set no maintenance messages are displayed.",
			optional = true)
	private MaintenanceMessageUiSettings maintenanceMessageUi;

	/**
	 * Wraps the nullable field, so callers get Optional.empty() rather than null when the property
	 * is not set.
	 */
	public Optional<MaintenanceMessageUiSettings> getMaintenanceMessageUi() {
		return Optional.ofNullable(maintenanceMessageUi);
	}
}
