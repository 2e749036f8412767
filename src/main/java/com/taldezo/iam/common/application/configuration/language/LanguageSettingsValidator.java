/*
 * Static checks for the language settings that read effective property values from the plugin
 * configuration rather than from a LanguageSettings instance. checkLanguageValid requires the
 * default language to appear in the valid list, ignoring case. checkLocales and ensureLocaleExists
 * require a Locale available in the JVM for each language they check, but only when validating in
 * the current VM; in any other environment they do nothing. Each violation is raised as a
 * PropertyConstraintViolationException against the named property.
 */
package com.taldezo.iam.common.application.configuration.language;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.util.List;

import org.apache.commons.lang3.LocaleUtils;

import static com.taldezo.iam.core.misc.util.LanguageUtils.getLocale;
import static com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader.effectiveStringListConfigValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;
import static org.apache.commons.lang3.Strings.CI;

public final class LanguageSettingsValidator {

	public static void checkLanguageValid(
			final PluginConfiguration pc,
			final ConfigurationEnvironment env,
			final ConfigurationContext context
	) throws PropertyConfigurationException {

		final String defaultLang = effectiveStringConfigValue(
				pc, LanguageSettings.DEFAULT_LANGUAGE_FIELD, env, context);

		final List<String> validLanguages = effectiveStringListConfigValue(
				pc, LanguageSettings.VALID_LANGUAGES_FIELD, env, context);

		// CI.equals ignores case but does not trim. A default of "EN" passes with "en" in the
		// list, but " en" would not. The violation is attached to the list property, not to the
		// default.
		validLanguages.stream()
				.filter(lang -> CI.equals(lang, defaultLang))
				.findAny()
				.orElseThrow(() -> new PropertyConstraintViolationException(
						LanguageSettings.VALID_LANGUAGES_FIELD,
						pc,
						env,
						context,
						"The default language is not included in the valid languages."));
	}

	public static void checkLocales(
			final PluginConfiguration pc,
			final ConfigurationEnvironment env,
			final ConfigurationContext context,
			final Environment validationEnvironment
	) throws PropertyConstraintViolationException, PropertyTypeMismatchException {

		// Locale availability depends on the JVM that runs the check, so it is tested only for the
		// current VM.
		if (validationEnvironment == Environment.CURRENT_VM) {
			final List<String> validLanguages = effectiveStringListConfigValue(
					pc, LanguageSettings.VALID_LANGUAGES_FIELD, env, context);

			// Stops at the first language without an available Locale and reports only that one.
			for (final String currentLang : validLanguages) {
				ensureLocaleExists(
						pc,
						env,
						context,
						validationEnvironment,
						LanguageSettings.VALID_LANGUAGES_FIELD,
						currentLang);
			}
		}
	}

	/**
	 * The property name is a parameter, so the violation is attached to whichever property the
	 * caller names. The environment check is repeated here because callers can reach this method
	 * directly.
	 */
	public static void ensureLocaleExists(
			final PluginConfiguration pc,
			final ConfigurationEnvironment env,
			final ConfigurationContext context,
			final Environment validationEnvironment,
			final String propertyName,
			final String language
	) throws PropertyConstraintViolationException {

		if (validationEnvironment == Environment.CURRENT_VM) {
			// getLocale turns the language string into a Locale, which must be among the JVM's
			// available locales.
			if (!LocaleUtils.isAvailableLocale(getLocale(language))) {
				throw new PropertyConstraintViolationException(
						propertyName,
						pc,
						env,
						context,
						"No locale available for language: " + language);
			}
		}
	}

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private LanguageSettingsValidator() {
	}
}
