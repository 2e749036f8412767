/*
 * Configures an SSO ticket extractor that reads the ticket from a named HTTP request cookie. It
 * can URL-decode the value as UTF-8 and then passes it through a chain of string transformers,
 * with decoding always happening first.
 */
package com.taldezo.iam.common.application.configuration.sso;

import com.taldezo.iam.common.api.application.configuration.location.transform.StringTransformerConfig;
import com.taldezo.iam.common.application.configuration.credential.SsoTicketExtractorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

@Plugin(
		description = "Extracts an SSO ticket from a specified HTTP cookie contained in the request.",
		displayName = "SSO Cookie Ticket Extractor"
)
@PluginLicenseRestriction(moduleAffiliation = "SSOTickets")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SsoCookieTicketExtractorConfig implements SsoTicketExtractorConfig {

	@StringProperty(
			description = "The name of the cookie containing the value to be extracted.",
			optional = false,
			exampleValues = "LOGIN-TOKEN"
	)
	private String cookieName;

	/**
	 * The documented default is true, but the primitive field has no builder default, so a builder
	 * or no-args instance starts with false unless the value is set explicitly.
	 */
	@BooleanProperty(
			displayName = "URL-Decode Cookie Value",
			description = "If enabled, URL-decodes the extracted value using character set UTF8." +
					"<p>URL-decoding is applied before the 'String Transformers' run.</p>",
			optional = true,
			defaultValue = "true"
	)
	private boolean urlDecodeValue;

	@PluginListProperty(
			description = "The chain of string transformers that transform the extracted string value to the final extraction result.",
			optional = true,
			minElements = 1
	)
	private List<StringTransformerConfig> stringTransformers;
}
