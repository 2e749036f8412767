/*
 * Describes the terms-of-service settings: the current tag, how accepted tags are stored in the
 * user's context data, an optional timestamp format and separator, the user property name, and the
 * per-language disclaimer texts. Two static validators check the raw PluginConfiguration values,
 * which they read by property name, so those names must stay equal to the field names. getLogic
 * turns a built instance into the TermsOfService runtime object.
 */
package com.taldezo.iam.common.application.configuration.termsofservice;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.validator.FastDateFormatPatternValidator;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.Set;

@Plugin(description =
	"<p>Configures the terms of services (legal disclaimer) that has to be accepted by the user during self-"
		+ "registration or when accessing an application.</p>"
		+ "<p>When accessing a target application, the Loginapp checks whether the currently valid terms of services have"
		+ " been accepted by the user. The currently valid terms of services are referenced by the \"TOS-tag\" defined "
		+ "in this configuration. The accepted terms of services is stored in a user property (within context data "
		+ "container).</p>"
		+ "<p>In order to perform the check, the login application must be configured such that it is involved every "
		+ "time an application is accessed for the first time within a session. Usually, this means that only the "
		+ "credentials/roles needed for the currently accessed application are granted to the Airlock Gateway (WAF) session.</p>"
)
@PluginLicenseRestriction(moduleAffiliation = "TermsOfServices")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TermsOfServiceConfig {

	/**
	 * Rejects tags and separators that would clash with how the tag is stored. The separator
	 * checks run only when a timestamp format is set. The comma check on the tag runs in every
	 * case.
	 */
	@ConfigurationValidator
	public static void checkTagContainsInvalidChars(PluginConfiguration config, ConfigurationEnvironment env,
		ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

		// All four values are read as effective strings for the given environment and context
		// rather than from the fields, because this runs on the raw configuration.
		String tag = StringPropertyValueReader.effectiveStringConfigValue(config, "tag", env, context);
		String storageStrategy = StringPropertyValueReader.effectiveStringConfigValue(config,
			"storageStrategy", env, context);

		String timestampFormat = StringPropertyValueReader.effectiveStringConfigValue(config,
			TIMESTAMP_FORMAT_PROPERTY, env, context);
		String timestampSeparator = StringPropertyValueReader.effectiveStringConfigValue(config,
			"timestampSeparator", env, context);

		// The separator only matters when a timestamp is stored next to the tag. For that reason
		// both separator checks sit inside this branch, after the pattern itself has been
		// validated.
		if (timestampFormat != null) {
			FastDateFormatPatternValidator.validateFastDateFormatPattern(config,
				TIMESTAMP_FORMAT_PROPERTY, env, context);
			// The tag and the timestamp are joined by the separator. With separator ":", the tag
			// "TOS:1" is rejected, because its stored value could not be split back into tag and
			// timestamp.
			if (tag.contains(timestampSeparator)) {
				throw new PropertyConstraintViolationException(
					"tag", config, env, context, "The tag may not contain the timestamp separator");
			}

			// The comma-separated strategy keeps the accepted tags in a comma-separated list. A
			// comma between tag and timestamp would make one entry such as "TOS-2,20130828" look
			// like two entries.
			if (TOS_STORAGE_SHARED_COMMA_SEPARATED.equals(storageStrategy) && ",".equals(timestampSeparator)) {
				throw new PropertyConstraintViolationException(
					"timestampSeparator", config, env, context,
					"The timestamp separator may not be the comma when using the comma-separated storage strategy.");
			}
		}

		// Commas are refused for every storage strategy, whether or not a timestamp is stored. For
		// example, the tag "A,B" fails here.
		if (tag.indexOf(',') > -1) {
			throw new PropertyConstraintViolationException(
				"tag", config, env, context, "The tag may not contain commas (\",\")");
		}
	}

	/**
	 * Ensures that no language appears twice among the disclaimer texts. Entries that are null or
	 * have no language are skipped. Languages are compared exactly through the set, so "de" twice
	 * fails, while "de" and "DE" both pass.
	 */
	@ConfigurationValidator
	public static void checkLanguages(PluginConfiguration config, ConfigurationEnvironment env,
		ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

		List<PluginConfiguration> textConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(
			config, DISCLAIMER_TEXTS_FIELD, env, context);

		Set<String> usedLanguages = Sets.newHashSet();
		for (PluginConfiguration textConfig : textConfigs) {
			if (textConfig == null) {
				continue;
			}

			String language = textConfig.getSimplePropertyConfigurationValue(
				DisclaimerTextConfig.LANGUAGE_FIELD, env, context);
			if (language != null) {
				// multiple configurations for the *same* language are not allowed
				if (!usedLanguages.add(language)) {
					throw new PropertyConstraintViolationException(
						DISCLAIMER_TEXTS_FIELD,
						config,
						env,
						context,
						"The disclaimer texts define multiple texts for the same language. This is not allowed."
					);
				}
			}
		}

	}

	@SuppressWarnings("java:S1192")
	@StringProperty(description = "<p>An arbitrary string uniquely defining the currently valid legal disclaimer "
		+ "used for this application. The tag may be shared among several applications or with the self-registration "
		+ "process. Once the user accepts the disclaimer, this tag is saved with the user data (see next properties). "
		+ "If the user data has no or a different tag saved, the user is prompted to accept the current disclaimer.</p>"
		+ "<p>The tag may not contain commas (\",\") or the timestamp separator (in case the timestamp pattern is specified).</p>",
		optional = false,
		displayName = "Terms Of Service Tag",
		exampleValues = {"AGB_2009", "TOS-1.2.1"})
	String tag;

	/**
	 * These three strings are the only allowed storageStrategy values, and they are compared by
	 * equality. Changing their text therefore changes what existing configurations must contain.
	 */
	public static final String TOS_STORAGE_PRIVATE = "Private property";
	public static final String TOS_STORAGE_SHARED_COMMA_SEPARATED = "Shared property (comma-separated)";
	public static final String TOS_STORAGE_SHARED_MULTIVALUE = "Shared property (multi-value)";
	@StringProperty(description = "Defines how the terms of services tag is stored in the user's " +
		"context data container:<ul>" +
		" <li>Shared property (comma-separated) : The context data property (see below) is shared " +
		"among several applications. The accepted tags are stored in a comma-separated value list.</li>" +
		" <li>Private property : The context data property (see below) is used only by this application.</li>" +
		" <li>Shared property (multi-value) : The context data property (see below) is shared among " +
		"several applications. The accepted tags are stored in a multi-value attribute.</li>" +
		"</ul>",
		optional = true,
		defaultValue = TOS_STORAGE_SHARED_COMMA_SEPARATED,
		allowedValues = {
			TOS_STORAGE_SHARED_COMMA_SEPARATED,
			TOS_STORAGE_PRIVATE,
			TOS_STORAGE_SHARED_MULTIVALUE}
	)
	String storageStrategy;
	/**
	 * Property key shared by the validator's read of the timestamp format and by the pattern
	 * check.
	 */
	private static final String TIMESTAMP_FORMAT_PROPERTY = "timestampFormat";

	@SuppressWarnings("java:S1192")
	@StringProperty(description = "If set, a timestamp is stored with the tag in the user's context data container using the "
		+ "specified date format.<br/>"
		+ "For example resulting in: <code>TOS-2013:20130828134559+0100</code>",
		optional = true,
		suggestedValues = {"yyyyMMddHHmmssZ", "yyyyMMdd"})
	String timestampFormat;

	@StringProperty(description = "If a timestamp is saved, this property specifies the separator used between the tag and "
		+ "the timestamp.<br/>Notice that if storing them using Shared property (comma-separated), the comma cannot be used.",
		optional = true,
		defaultValue = ":",
		maxLength = 1
	)
	String timestampSeparator;

	@SuppressWarnings({"java:S115", "java:S1192"})
	@StringProperty(description = "The name of the property in the user's context data container holding the accepted "
		+ "tag(s).<br/>Make sure that the used persister is configured to read/write the property!",
		optional = false,
		suggestedValues = {"disclaimer_tag"})
	String userPropertyName;

	/**
	 * minElements = 1 means that a validated configuration has at least one text.
	 * TermsOfService.getDisclaimerText falls back to that text when no language matches.
	 */
	@PluginListProperty(description = "<p>Defines a language-dependent, formatted disclaimer text displayed to the user.</p>"
		+ "<p>If the user accessing an application and the terms of services have to be accepted, the whole terms / legal "
		+ "disclaimer can be displayed on the page.</p>"
		+ "<p>If the user has to accept the terms of services during the self-registration, it makes sense to show only a "
		+ "link to the terms / legal disclaimer (it's only a checkbox label).</p>",
		optional = false,
		minElements = 1
	)
	List<DisclaimerTextConfig> disclaimerTexts;
	public static final String DISCLAIMER_TEXTS_FIELD = "disclaimerTexts";

	/**
	 * Each call builds a new TermsOfService, which in turn creates its own storage strategy from
	 * this config.
	 */
	public TermsOfService getLogic() {
		return new TermsOfService(this);
	}

	public String getTag() {
		return tag;
	}

	public String getStorageStrategy() {
		return storageStrategy;
	}

	/**
	 * Null when no timestamp format is configured; in that case no timestamp is stored with the
	 * tag.
	 */
	@Nullable
	public String getTimestampFormat() {
		return timestampFormat;
	}

	public String getTimestampSeparator() {
		return timestampSeparator;
	}

	public String getUserPropertyName() {
		return userPropertyName;
	}

	public List<DisclaimerTextConfig> getDisclaimerTexts() {
		return disclaimerTexts;
	}
}
