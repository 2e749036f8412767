/*
 * Holds one disclaimer entry of the terms-of-service configuration: a language code and the text
 * shown for that language, which may contain HTML. The plugin framework fills the fields through
 * the property annotations, and TermsOfService reads them back through the two getters.
 */
package com.taldezo.iam.common.application.configuration.termsofservice;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Plugin(description = "Defines a language-dependent, formatted disclaimer text displayed to the user.")
@PluginLicenseRestriction(moduleAffiliation = "TermsOfServices")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DisclaimerTextConfig {
	@StringProperty(description = "The two-letter ISO code of the display language this text should be used for. "
		+ "It must correspond to one of the configured login application languages.",
		suggestedValues = {"de", "en", "fr", "it", "es"},
		optional = false)
	String language;
	/**
	 * Kept equal to the field name, because TermsOfServiceConfig.checkLanguages reads the raw
	 * language property by this key.
	 */
	public static final String LANGUAGE_FIELD = "language";

	@StringProperty(description = "The text to be displayed (may contain HTML markup code).",
		isMultiLineText = true,
		optional = false
	)
	String text;

	public String getLanguage() {
		return language;
	}

	public String getText() {
		return text;
	}
}
