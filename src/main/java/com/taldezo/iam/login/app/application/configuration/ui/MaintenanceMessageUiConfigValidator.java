/*
 * Checks that the maintenance message UI settings of one flow UI are backed by the login
 * application configuration. The login-rest validators create one instance per flow UI and call
 * validate after their own UI check. When the UI has maintenanceMessageUiSettings, the login
 * application must have maintenanceMessages. When those UI settings also list location filters,
 * the login application's locations list must be non-empty.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

public class MaintenanceMessageUiConfigValidator {
	/**
	 * This is the single flow UI configuration whose maintenanceMessageUiSettings are inspected;
	 * both helper methods read from it.
	 */
	private final PluginConfiguration uiConfig;
	private final PluginConfiguration loginappConfig;
	private final ConfigurationEnvironment env;
	private final ConfigurationContext context;

	public void validate() throws PropertyTypeMismatchException, PropertyConstraintViolationException{
		// A UI without maintenance message settings needs nothing from the login application, so
		// validation ends here.
		if(!hasMaintenanceMessageUiConfigured()){
			return;
		}

		PluginConfiguration maintanceMessageSettings = PluginPropertyValueReader.effectivePluginPropertyValue(loginappConfig,"maintenanceMessages",env,context);
		if(maintanceMessageSettings == null){
			throw new PropertyConstraintViolationException("maintenanceMessages",loginappConfig,env,context,
					"Maintenance message settings are mandatory if Maintenance Message UI Settings are configured.");
		}

		// Example: UI settings with one location filter and maintenanceMessages with an empty
		// locations list throw on locations. With no filters, an empty locations list passes.
		if(hasMaintenanceMessageFilterConfigured()){
			List<String> locations = StringListPropertyValueReader.effectiveStringListConfigValue(maintanceMessageSettings,"locations",env,context);
			if(locations.isEmpty()){
				throw new PropertyConstraintViolationException("locations",maintanceMessageSettings,env,context,
						"Locations are mandatory if a location filter is configured.");
			}
		}

	}

	private boolean hasMaintenanceMessageUiConfigured() throws PropertyTypeMismatchException {
		PluginConfiguration pluginConfiguration = PluginPropertyValueReader.effectivePluginPropertyValue(uiConfig,
				"maintenanceMessageUiSettings",env,context);
		return pluginConfiguration != null;
	}

	/**
	 * This method reads the UI settings again instead of sharing them with validate. It is only
	 * reached after hasMaintenanceMessageUiConfigured returned true, so the settings passed to the
	 * list reader are non-null.
	 */
	private boolean hasMaintenanceMessageFilterConfigured() throws PropertyTypeMismatchException {
		PluginConfiguration pluginConfiguration = PluginPropertyValueReader.effectivePluginPropertyValue(uiConfig,
				"maintenanceMessageUiSettings",env,context);
		List<PluginConfiguration> locationFilter =
				PluginListPropertyValueReader.effectivePluginListPropertyValue(pluginConfiguration,"locationFilters",env,context);
		return !locationFilter.isEmpty();
	}


	@SuppressFBWarnings(justification = "generated code")
	public MaintenanceMessageUiConfigValidator(PluginConfiguration uiConfig, PluginConfiguration loginappConfig,
			ConfigurationEnvironment env, ConfigurationContext context) {
		this.uiConfig = uiConfig;
		this.loginappConfig = loginappConfig;
		this.env = env;
		this.context = context;
	}
}
