/*
 * Builds the logs page settings from an optional log viewer configuration. getSettings returns
 * empty when nothing is configured. Otherwise each log file becomes a filter that carries its own
 * predefined filters, and each coloring rule becomes a color rule, keeping the configured order.
 * The static helpers each map one configuration object to one settings object, so the class holds
 * no state beyond the injected configuration.
 */
package com.taldezo.iam.admin.application.service.settings.provider;

import com.taldezo.iam.admin.application.configuration.logviewer.ColoringRule;
import com.taldezo.iam.admin.application.configuration.logviewer.FilterPattern;
import com.taldezo.iam.admin.application.configuration.logviewer.LogFile;
import com.taldezo.iam.admin.application.configuration.logviewer.LogViewer;
import com.taldezo.iam.admin.application.service.SettingsProvider;
import com.taldezo.iam.admin.application.service.settings.LogviewerSettings;
import com.taldezo.iam.admin.application.service.settings.LogviewerSettings.LogviewerColorRule;
import com.taldezo.iam.admin.application.service.settings.LogviewerSettings.LogviewerFilter;
import com.taldezo.iam.admin.application.service.settings.LogviewerSettings.LogviewerPredefinedFilter;
import com.taldezo.iam.admin.application.service.settings.LogviewerSettings.LogviewerSettingsBuilder;
import com.taldezo.iam.admin.application.service.settings.Settings;
import com.taldezo.iam.admin.application.system.AdminappPage;

import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Provides settings for the log viewer.
 */
@RequiredArgsConstructor
public class LogviewerSettingsProvider implements SettingsProvider {

	/**
	 * Empty when no log viewer is configured; the logs page then receives no settings at all.
	 */
	private final Optional<LogViewer> logviewer;

	@Override
	public AdminappPage page() {
		return AdminappPage.LOGS;
	}

	@Override
	public Optional<Settings> getSettings() {
		if (logviewer.isEmpty()) {
			return Optional.empty();
		}

		LogViewer config = logviewer.get();

		// One filter per log file, in configuration order; an empty log file list yields an empty
		// filter list, not empty settings.
		List<LogviewerFilter> filters
				= config.getLogFiles().stream().map(LogviewerSettingsProvider::toFilter).collect(Collectors.toList());
		List<LogviewerColorRule> colors
				= config.getColorScheme().stream().map(LogviewerSettingsProvider::toColorRule).collect(Collectors.toList());

		LogviewerSettingsBuilder builder =  LogviewerSettings.builder();
		// The default context identifier is always the fixed text "[DEFAULT]", and
		// defaultApplication stays null when no log file is marked as initially selected.
		builder
				.filters(filters)
				.colors(colors)
				.defaultConfigContextIdentifier("[DEFAULT]")
				.defaultApplication(config.getInitiallySelectedLogFile().orElse(null));
		return Optional.of(builder.build());
	}

	private static LogviewerFilter toFilter(LogFile logFile) {
		List<LogviewerPredefinedFilter> predefinedFilters
				= logFile.getFilterPatterns().stream().map(LogviewerSettingsProvider::toPredefinedFilter).collect(Collectors.toList());
		return LogviewerFilter.builder()
				.key(logFile.getNameTranslationKey())
				.predefinedFilters(predefinedFilters)
				.build();
	}

	private static LogviewerColorRule toColorRule(ColoringRule rule) {
		return LogviewerColorRule.builder()
				.pattern(rule.getPattern().pattern())
				.foregroundColor(rule.getForegroundColor())
				.backgroundColor(rule.getBackgroundColor())
				.metaForegroundColor(rule.getForegroundColorForMetaData())
				.build();
	}

	private static LogviewerPredefinedFilter toPredefinedFilter(FilterPattern filter) {
		return LogviewerPredefinedFilter.builder()
				.key(filter.getNameTranslationKey())
				.filter(filter.getPattern().pattern())
				.build();
	}

}
