package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.app.domain.model.task.token.CrontoReportStrategy;
import com.google.common.annotations.VisibleForTesting;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.List;

/**
 * Configuration of the task strategy that creates Cronto activation letters containing cryptograms.
 */
@Getter
@NoArgsConstructor
@Plugin(displayName = "Cronto Report Strategy",
		description = "Task strategy to create the Cronto activation letters, "
				+ "containing a cryptogram to activate Cronto devices and apps.")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
public final class CrontoReportStrategyConfig extends AbstractTokenReportStrategyConfig {

	/**
	 * Mandatory and resolved through the global "globalCrontoSettings" reference; the strategy
	 * relies on this handler for every Cronto-specific action.
	 */
	@PluginProperty(description = "Plugin to handle all Cronto-specific actions.",
			globalPluginReference = "globalCrontoSettings", optional = false)
	@GroupProperty (groupIdentifier = "Basic Settings")
	private CrontoHandler crontoHandler;

	/**
	 * Instantiates a new Cronto report strategy config.
	 *
	 * @param tokenDataProvider      Provider for accessing token data
	 * @param userStore              User store provider
	 * @param filenamePrefix         Prefix for report filenames
	 * @param filenameSuffix         Suffix for report filenames
	 * @param reportRenderer         Renderer for generating reports
	 * @param workingDirectory       Directory for temporary files during report generation
	 * @param outputDirectory        Directory where reports will be saved
	 * @param deleteOldReports       Whether to delete old reports
	 * @param crontoHandler          Handler for Cronto-specific operations
	 * @param requiredOrderOptions   Options that must be present for tokens to be included
	 * @param excludingOrderOptions  Options that must not be present for tokens to be included
	 */
	@VisibleForTesting
	@Builder
	CrontoReportStrategyConfig(TokenDataProvider tokenDataProvider,
							   UserStoreProvider userStore, String filenamePrefix, String filenameSuffix,
							   ReportRenderer reportRenderer, File workingDirectory, File outputDirectory,
							   boolean deleteOldReports, CrontoHandler crontoHandler,
							   List<String> requiredOrderOptions, List<String> excludingOrderOptions) {
		// The second and seventh base-class arguments are always null here; this config supplies
		// no value for them, so they cannot be set through the builder.
		super(tokenDataProvider, null,
				userStore, filenamePrefix, filenameSuffix, reportRenderer, null,
				workingDirectory, outputDirectory, deleteOldReports,
				requiredOrderOptions, excludingOrderOptions);

		this.crontoHandler = crontoHandler;
	}

	@Override
	public CrontoReportStrategy getLogic() {
		// The strategy receives the whole config rather than single values, so it reads handler
		// and report settings through the Lombok getters at the time it uses them.
		return new CrontoReportStrategy(this);
	}
}
