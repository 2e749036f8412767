package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanSettings;
import com.taldezo.iam.core.misc.impl.authen.mtan.TokenDataMtanHandler;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.servicecontainer.app.domain.model.task.token.MtanIakTokenReportStrategy;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.List;

/**
 * Configuration of the task strategy that generates IAK token reports for mTAN tokens.
 */
@Getter
@NoArgsConstructor
@Plugin(displayName = "mTAN IAK Token Report Strategy",
		description = "This task strategy plugin iterates over mTAN tokens and generates a report for all "
				+ "tokens where the order flag is set."
)
public final class MtanIakTokenReportStrategyConfig extends AbstractTokenReportStrategyConfig {

	/**
	 * MTAN settings
	 */
	@PluginProperty(description = "Defines all kinds of aspects concerning mTAN.",
			globalPluginReference = "globalMtanSettings", optional = false)
	@GroupProperty (groupIdentifier = "Basic Settings")
	private MtanSettings mtanSettings;

	/**
	 * Must equal the name of the field above: it is used both to read the property during
	 * validation and to point the error at that property. Renaming the field alone breaks both.
	 */
	private static final String MTAN_SETTINGS_FIELD = "mtanSettings";

	/**
	 * Instantiates a new Mtan IAK token report strategy config.
	 *
	 * @param tokenDataProvider     Provider for accessing token data
	 * @param userStore             User store provider
	 * @param filenamePrefix        Prefix for report filenames
	 * @param filenameSuffix        Suffix for report filenames
	 * @param reportRenderer        Renderer for generating reports
	 * @param workingDirectory      Directory for temporary files during report generation
	 * @param outputDirectory       Directory where reports will be saved
	 * @param deleteOldReports      Whether to delete old reports
	 * @param mtanSettings          MTAN settings configuration
	 * @param requiredOrderOptions  Options that must be present for tokens to be included
	 * @param excludingOrderOptions Options that must not be present for tokens to be included
	 */
	@VisibleForTesting
	@Builder
	MtanIakTokenReportStrategyConfig(TokenDataProvider tokenDataProvider, UserStoreProvider userStore, String filenamePrefix,
									 String filenameSuffix, ReportRenderer reportRenderer, @Nullable File workingDirectory,
									 @Nullable File outputDirectory, boolean deleteOldReports, MtanSettings mtanSettings,
									 List<String> requiredOrderOptions, List<String> excludingOrderOptions) {
		// As for the other report configs, the second and seventh base-class arguments are always
		// null; only the listed values reach the base class.
		super(tokenDataProvider, null,
				userStore, filenamePrefix, filenameSuffix, reportRenderer, null,
				workingDirectory, outputDirectory, deleteOldReports,
				requiredOrderOptions, excludingOrderOptions);

		this.mtanSettings = mtanSettings;
	}

	/**
	 * Accepts the configuration only when the handler inside the effective mTAN settings is a
	 * TokenDataMtanHandler or a subclass of it; every other path ends in an exception.
	 */
	@ConfigurationValidator
	public static void validateConfiguration(PluginConfiguration config,
											 ConfigurationEnvironment env,
											 ConfigurationContext context,
											 Environment validationEnvironment)
			throws ConfigurationException {
		PluginConfiguration mtanSettingsValue = PluginPropertyValueReader.effectivePluginPropertyValue(config,
				MTAN_SETTINGS_FIELD, env, context);
		// The handler is looked up by the property name "mtanHandler" inside the mTAN settings
		// plugin.
		PluginConfiguration mtanHandler = mtanSettingsValue.getPluginPropertyConfigurationValue("mtanHandler", env, context);
		// A missing handler is not an error of its own; it falls through to the same type error as
		// a handler of another class.
		if (mtanHandler != null) {
			try {
				// isAssignableFrom also accepts subclasses of TokenDataMtanHandler.
				if (TokenDataMtanHandler.class.isAssignableFrom(mtanHandler.getPluginClass())) {
					return;
				}
			} catch (InitializeException e) {
				// A class that cannot be loaded is reported against the whole plugin, not against
				// the mTAN settings property.
				throw new ConfigurationException(config, env, context, "Cannot load plugin class of Mtan Handler.");
			}
		}

		// Reached when the handler is absent or of another type; the error is attached to the
		// mtanSettings property.
		throw new PropertyConfigurationException(config, env, context,
				"This token report task can only be used with an mTAN Handler of type \"Token Data Mtan Handler\".",
				new String[]{MTAN_SETTINGS_FIELD});
	}

	@Override
	public MtanIakTokenReportStrategy getLogic() {
		// Passes this config so the strategy reads the mTAN settings and report options through
		// the getters.
		return new MtanIakTokenReportStrategy(this);
	}
}
