/*
 * Declares the settings of a plugin that supplies SMS recipient phone numbers by delegating to a
 * list of string value providers. Lombok generates the private field access, a getter, a builder,
 * and both an empty and an all-field constructor, so instances come either from field population
 * or from code using the builder.
 */
package com.taldezo.iam.common.application.configuration.sms;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

@Plugin(displayName = "Phone Numbers from String Value Providers",
		description = "Provides recipient phone numbers of the configured value providers.")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class StringValuePhoneNumbersProviderConfig implements PhoneNumbersProviderConfig {

	/**
	 * Required, with at least one provider per the annotation; a no-args instance leaves the list
	 * null until it is populated.
	 */
	@PluginListProperty(
			description = """
					<p>String Value Providers which provide the phone numbers.</p>
					The phone numbers are supplied by the value providers without being verified as valid phone numbers.
					Other plugins, e.g. SMS Event Subscriber, may check if the values are valid before sending an SMS.
					Additional transformation may be required.
					<p>Some value providers may not work depending on where the plugin is configured, e.g. flow-specific providers only work in flows.</p>""",
			optional = false,
			minElements = 1
	)
	private List<StringValueProviderConfig> recipientProviders;
}
