/*
 * Holds the settings for a report task that walks token records and renders a report for each
 * qualifying token. It adds three Vasco-specific settings to those kept by
 * AbstractTokenReportStrategyConfig. The shared settings pass through the package-visible builder
 * constructor into the superclass, while the three extra fields are set here and exposed through
 * Lombok-generated getters. getLogic turns the finished configuration into a
 * VascoTokenReportStrategy and hands it this object, so the strategy reads its settings from here.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.tokenservice.VascoTokenService;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.app.domain.model.task.token.VascoTokenReportStrategy;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.List;

@Plugin(displayName = "Vasco Token Report Strategy", description = "This task strategy plugin iterates over token records and - if certain " +
        "conditions are met - executes a report renderer on the token. It is thought to produce for " +
        "example letters for newly issued tokens.<p>The task uses a token persister plugin to go " +
        "through the set of tokens for which a report should be rendered using the configured report " +
        "renderer. </p>")
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
@Getter
@NoArgsConstructor
public final class VascoTokenReportStrategyConfig extends AbstractTokenReportStrategyConfig {
	/**
	 * Kept apart from the tokenDataProvider passed to the superclass: that one supplies the tokens
	 * to report on, whereas this one is meant to see every accessible token, for example to pick a
	 * new token to assign. Its annotation names the global plugin reference
	 * globalTokenDataProvider.
	 */
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(description = "The token data provider plug-in is used to access all tokens " +
			"(not only those for which a report should be created).(e.g. to " +
			"retrieve a new token to be assigned)<br/>Should be configured to return all accessible tokens.",
			globalPluginReference = "globalTokenDataProvider", optional = false)
	private TokenDataProvider manageTokenDataProvider;

	/**
	 * Optional and false by default; when true, the next available token is to be assigned
	 * automatically if no hardware token is assigned.
	 */
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@BooleanProperty(description = "Controls whether a the next available token should be automatically assigned if " +
			"no hardware token is assigned.", defaultValue = "false", optional = true)
	private boolean selectNewToken;

	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(description = "The service layer.", optional = false)
	private VascoTokenService vascoTokenService;

	@Builder
	@VisibleForTesting
	VascoTokenReportStrategyConfig(TokenDataProvider tokenDataProvider, @Nullable String reportTypeShortDesc,
								   UserStoreProvider userStore, String fileNamePrefix, String fileNameSuffix,
								   ReportRenderer reportRenderer, @Nullable String languageAttributeName,
								   @Nullable File workingDirectory, @Nullable File outputDirectory, boolean deleteOldReports,
								   TokenDataProvider manageTokenDataProvider, boolean selectNewToken, VascoTokenService vascoTokenService,
								   List<String> requiredOrderOptions, List<String> excludingOrderOptions) {
		// Twelve of the parameters belong to the superclass and are forwarded in its own order,
		// which differs from this signature: there the two order-option lists come after
		// deleteOldReports.
		super(tokenDataProvider, reportTypeShortDesc, userStore, fileNamePrefix, fileNameSuffix, reportRenderer, languageAttributeName,
				workingDirectory, outputDirectory, deleteOldReports, requiredOrderOptions, excludingOrderOptions);

		this.manageTokenDataProvider = manageTokenDataProvider;
		this.selectNewToken = selectNewToken;
		this.vascoTokenService = vascoTokenService;
	}

	@Override
	public VascoTokenReportStrategy getLogic() {
		// Each call builds a new strategy from the field values at that moment; no instance is
		// cached here.
		return new VascoTokenReportStrategy(this);
	}
}
