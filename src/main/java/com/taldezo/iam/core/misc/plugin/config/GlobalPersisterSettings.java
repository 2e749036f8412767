/*
 * Groups the optional global data sources: user store, token data provider, user trail log
 * repository, device usage repository and accepted SSO ticket repository. Each field is declared
 * as a global plugin property with its own id. The user trail and device usage ids come from
 * GlobalConfiguration, and the other three are defined here. The SSO repository's description and
 * display name are kept in public constants rather than written inline.
 */
package com.taldezo.iam.core.misc.plugin.config;

import com.taldezo.iam.core.application.configuration.AcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.core.application.configuration.device.DeviceUsageRepositoryGlobalSettings;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.application.configuration.usertrail.UserTrailLogRepositoryGlobalSettings;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GlobalPluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Data Sources",
		description = "Configures data sources (e.g. databases or directories) for the following data (excerpt): "
				+ " <ul> <li>User data</li> <li>Token data</li></ul><p>"
				+ "Note that data sources for some tokens are configured directly in the corresponding token-specific settings.")
@Builder @AllArgsConstructor @NoArgsConstructor
public final class GlobalPersisterSettings {

	/**
	 * These are the global property ids owned by this class. The string value, not the constant
	 * name, is the id, so the SSO repository's id is globalAcceptedSsoTicketSettings.
	 */
	public static final String GLOBAL_USER_STORE_IDENTIFIER = "globalUserStore";
	public static final String GLOBAL_TOKEN_DATA_PROVIDER = "globalTokenDataProvider";
	public static final String GLOBAL_ACCEPTED_SSO_TICKETS_REPOSITORY = "globalAcceptedSsoTicketSettings";

	@PluginProperty(displayName = "User Data Source",
			description = "Data source (e.g. database or directory) to access user related data.",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_USER_STORE_IDENTIFIER)
	private UserStoreProvider userStore;

	@PluginProperty(description = "Data source (e.g. database or directory) to read and write token related data. ",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_TOKEN_DATA_PROVIDER)
	private TokenDataProvider tokenDataSource;

	/**
	 * The id constant for this property lives in GlobalConfiguration, so a rename there changes
	 * this property's id as well. disableTypeCheck is set here, as on the device usage and SSO
	 * properties.
	 */
	@PluginProperty(description = "<p>Configures the global settings to persist user trail log messages across all modules.</p>\n" +
			"<p>If defined, user trail logs are additionally forwarded to the referenced repository.\n"+
			"This does not affect writing messages to the respective module log files.</p>",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GlobalConfiguration.GLOBAL_USER_TRAIL_LOG_REPOSITORY_IDENTIFIER, disableTypeCheck = true)
	private UserTrailLogRepositoryGlobalSettings userTrailDataSource;

	/**
	 * The description asks for a separate listener on the database user persister. This class does
	 * nothing itself to keep device usage data consistent.
	 */
	@PluginProperty(description = "Data source to read and write device usage related data. To keep this data consistent "
			+ "when users are deleted or renamed, also add the 'Device Usage Consistency User Change Listener' to the "
			+ "'Database User Persister'.",
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GlobalConfiguration.GLOBAL_DEVICE_USAGE_REPOSITORY_IDENTIFIER, disableTypeCheck = true)
	private DeviceUsageRepositoryGlobalSettings deviceUsageDataSource;

	@PluginProperty(description = ACCEPTED_SSO_TICKETS_REPOSITORY_DESCRIPTION,
			displayName = ACCEPTED_SSO_TICKETS_REPOSITORY_DISPLAY_NAME,
			optional = true,
			supportsContexts = false)
	@GlobalPluginProperty(id = GLOBAL_ACCEPTED_SSO_TICKETS_REPOSITORY, disableTypeCheck = true)
	private AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository;

	/**
	 * These are compile-time constants, which annotation values must be. That also lets the
	 * annotation above refer to them even though they are declared after the field, because Java's
	 * forward-reference rule covers initializers and not annotations.
	 */
	public static final String ACCEPTED_SSO_TICKETS_REPOSITORY_DESCRIPTION = "<p>Configures the repository used to store accepted SSO tickets and reject previously accepted ones.</p>\n" +
			"<p>The in-memory repository cannot be used if multiple instances of IAM are deployed in parallel (failover, horizontal scaling).\n" +
			"Furthermore, the in-memory repository does not preserve previously accepted SSO tickets across IAM restarts.</p>";
	public static final String ACCEPTED_SSO_TICKETS_REPOSITORY_DISPLAY_NAME = "Accepted SSO Tickets Repository";

}
