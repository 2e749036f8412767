/*
 * Plugin settings for the Loginapp's languages: which language codes are accepted, which one is
 * the fallback, and the prefix of the server-side text resource files. isLanguageValid trims the
 * code and compares it case-insensitively against the configured list. getValidLocale parses a
 * string into a Locale and keeps it when its language part passes that check; otherwise it falls
 * back to the Locale of the default language. The two static validator hooks delegate to
 * LanguageSettingsValidator, which rejects a configuration whose default is not among the valid
 * languages or whose listed locales are unavailable.
 */
package com.taldezo.iam.common.application.configuration.language;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;

@Plugin(description = "Configures language settings of the Loginapp.")
@Groups(
		groupSequence = {
				"Basic Settings",
				"Advanced Settings"},
		openGroups = {
				"Basic Settings"}
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class LanguageSettings {

	private static final ELogger LOG = ELoggerFactory.getLogger(LanguageSettings.class);

	// Entries may contain a country part such as en_GB. isLanguageValid trims each entry before
	// comparing it.
	@StringListProperty(description = "A list of values that are accepted as language parameter values. "
			+ "Corresponding Locales must be available. If the requested language is not in the "
			+ "list, the default language is used. The values in the list are <b>not</b> case-sensitive.",
			optional = true,
			exampleElements = {"de", "fr", "en", "en_GB", "de_CH"},
			minElements = 1,
			defaultValue = {"de", "fr", "it", "en"},
			unique = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	@Getter
	private List<String> validLanguages;
	// Property name used by LanguageSettingsValidator to read this list from the raw
	// configuration. It equals the field name.
	public static final String VALID_LANGUAGES_FIELD = "validLanguages";

	@StringProperty(description = "The default language code used when no or invalid information "
			+ "about the current language is present. A corresponding Locale must be available. The "
			+ "default language must be included in the valid languages.",
			optional = true,
			defaultValue = "en",
			suggestedValues = {"de", "fr", "it", "en", "es"})
	@GroupProperty(groupIdentifier = "Basic Settings")
	@Getter
	private String defaultLanguage;
	// Property name used by the validator to read the default language. It equals the field name.
	public static final String DEFAULT_LANGUAGE_FIELD = "defaultLanguage";

	@StringProperty(description = """
		<p>
			Language dependent text resources used server-side, e.g., for email, SMS, or push messages, are loaded
			from property files.<br/>
			This property configures the prefix of these property files.
		</p>
		<p>
			Example: If the value of this property is "strings", the language dependent files must be
			"<i>strings</i>_de.properties", "<i>strings</i>_en.properties" and so on and the default file
			must be "<i>strings</i>.properties".
		</p>
		<p>
			Note that text elements used in the Loginapp's web frontend are adapted using the Loginapp Design Kit.
			Please consult the Loginapp Design Kit documentation for further information.
		</p>
			""",
			optional = true,
			defaultValue = "strings")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@Getter
	private String resourcesFilePrefix;

	// Returns false for null, empty or whitespace-only input. Otherwise both sides are trimmed and
	// compared ignoring case, so " EN " matches a configured "en".
	public boolean isLanguageValid(String language) {

		if (StringUtils.isBlank(language)) {
			return false;
		}

		// Trimming here means surrounding spaces in the request never cause a mismatch.
		language = language.trim();

		for (final String validLanguage : validLanguages) {
			if (language.equalsIgnoreCase(validLanguage.trim())) {
				return true;
			}
		}

		return false;
	}

	// Only the language part of the parsed Locale is checked. For example, "de_CH" yields Locale
	// de_CH, whose language "de" passes when "de" is configured, and the full de_CH locale is
	// returned. Input that is unparsable, null, or has an unlisted language yields the default
	// language's Locale.
	public Locale getValidLocale(@Nullable final String language) {

		try {
			final Locale locale = LocaleUtils.toLocale(language);
			// LocaleUtils.toLocale returns null for null input, so a null language falls through
			// to the default here without reaching the exception handler.
			if (locale != null && isLanguageValid(locale.getLanguage())) {
				// Locales are normalized, therefore the language might be converted to lower case.
				return locale;
			}
		} catch (final IllegalArgumentException e) {
			// Suppress the IllegalArgumentException and return the default locale.
		}

		// Null input is the expected "no language given" case and is not logged. Any other
		// rejected value is logged, quoted through logSafeQuote.
		if (language != null) {
			LOG.debug(logSafeQuote(language) + " is not a valid locale. Using default language instead.");
		}
		// Parsed again on every fallback. The validator has already required the default to be one
		// of the valid languages.
		return LocaleUtils.toLocale(defaultLanguage);
	}

	// Hook run by the plugin framework during configuration validation. It rejects a default
	// language that is not among the valid languages.
	@ConfigurationValidator
	static void checkLanguageValid(
			final PluginConfiguration pc,
			final ConfigurationEnvironment env,
			final ConfigurationContext context,
			final Environment validationEnvironment
	) throws PropertyConfigurationException {

		LanguageSettingsValidator.checkLanguageValid(pc, env, context);
	}

	// Hook that checks, in the current VM only, that a Locale exists for each valid language.
	@ConfigurationValidator
	static void checkLocales(
			final PluginConfiguration pc,
			final ConfigurationEnvironment env,
			final ConfigurationContext context,
			final Environment validationEnvironment
	) throws PropertyConstraintViolationException, PropertyTypeMismatchException {

		LanguageSettingsValidator.checkLocales(pc, env, context, validationEnvironment);
	}
}
