/*
 * Top-level plugin-configuration class for the main settings, implementing
 * GlobalConfigurationSpec. It nests the authentication settings and the data-source settings as
 * child configuration objects. It also declares global plugin properties for password settings,
 * the state repository and correlation ID settings. Two further ids declared here, for the user
 * trail log and device usage repositories, are used on fields of GlobalPersisterSettings rather
 * than in this class.
 */
package com.taldezo.iam.core.misc.plugin.config;

import com.taldezo.iam.common.api.application.configuration.state.StateRepositoryConfig;
import com.taldezo.iam.core.application.configuration.logging.CorrelationIdSettingsGlobalConfig;
import com.taldezo.iam.core.application.configuration.state.InMemoryStateRepositoryConfig;
import com.taldezo.iam.core.misc.authen.PasswordSettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GlobalPluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.framework.misc.config.GlobalConfigurationSpec;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Main Settings",
		description = "Configures globally available plugins that can act as default plugins for selected places "
				   + "so that identically configured plugins do not have to be added to the plugins again and again.")
@Builder(access = AccessLevel.PUBLIC) @NoArgsConstructor @AllArgsConstructor
public class GlobalConfiguration implements GlobalConfigurationSpec {

	/**
	 * Global property ids for this class. GLOBAL_USER_TRAIL_LOG_REPOSITORY_IDENTIFIER and
	 * GLOBAL_DEVICE_USAGE_REPOSITORY_IDENTIFIER are referenced by GlobalPersisterSettings, so
	 * renaming them affects that class too.
	 */
	public static final String GLOBAL_PASSWORD_SETTINGS_IDENTIFIER = "globalPasswordSettings";
	public static final String GLOBAL_USER_TRAIL_LOG_REPOSITORY_IDENTIFIER = "globalUserTrailLogRepository";
	public static final String GLOBAL_DEVICE_USAGE_REPOSITORY_IDENTIFIER = "globalDeviceUsageRepository";
	public static final String GLOBAL_CORRELATION_ID_IDENTIFIER = "globalCorrelationIdSettings";
	public static final String GLOBAL_STATE_REPOSITORY_IDENTIFIER = "globalStateRepository";
	public static final String MAIN_SETTINGS_DISPLAY_NAME = "Main Settings";

	/**
	 * This is the only property here marked optional = false. It carries no global id of its own;
	 * the ids sit on the fields inside GlobalAuthenticationSettings.
	 */
	@PluginProperty(description = "Main settings related to authentication.",
			optional = false,
			supportsContexts = false)
	private GlobalAuthenticationSettings authenticationSettings;

	@PluginProperty(description = "Main password-related settings. Used in authentication, policy enforcement, password management and so on.",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_PASSWORD_SETTINGS_IDENTIFIER)
	private PasswordSettings passwordSettings;

	@PluginProperty(description = "Configures data sources (e.g. databases or directories) for the following data (excerpt): "
			+ " <ul> <li>User data</li> <li>Token data</li></ul><p>"
			+ "Note that data sources for some tokens are configured directly in the corresponding token-specific settings.",
			optional = true,
			supportsContexts = false)
	private GlobalPersisterSettings dataSources;

	/**
	 * defaultValue names InMemoryStateRepositoryConfig as the class used when this optional
	 * property is left unset. Per the description, that default suits only a single, unscaled
	 * instance.
	 */
	@PluginProperty(
			description = "Defines where IAM stores all state. As long as only one instance of IAM is running (no horizontal scaling),"
					+ " the in-memory repository can be used.",
			optional = true, defaultValue = InMemoryStateRepositoryConfig.class,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_STATE_REPOSITORY_IDENTIFIER)
	private StateRepositoryConfig stateRepository;

	@PluginProperty(displayName = "Correlation ID Settings",
			description = "Defines settings for correlation ID transfer and logging across all modules.",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_CORRELATION_ID_IDENTIFIER, disableTypeCheck = true)
	private CorrelationIdSettingsGlobalConfig correlationIdSettings;

}
