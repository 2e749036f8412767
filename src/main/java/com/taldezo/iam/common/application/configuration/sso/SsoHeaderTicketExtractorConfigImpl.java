/*
 * Holds the settings for pulling an SSO ticket out of one named request header: the header name,
 * whether the raw value is URL-decoded, and an ordered chain of string transformers that turns the
 * value into the final result. Instances come from the no-argument constructor used by the plugin
 * framework, or from the Lombok builder, and the three accessors return the stored field values.
 */
package com.taldezo.iam.common.application.configuration.sso;

import com.taldezo.iam.common.api.application.configuration.location.transform.StringTransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * Extracts the SSO ticket from an HTTP header with a given name. The header value will be URL-decoded if option <code>URL-decode header value</code> is enabled.
 */
@Plugin(
	displayName = "SSO Header Ticket Extractor",
	description = "Extracts an SSO ticket from a specified HTTP header contained in the request."
)
@PluginLicenseRestriction(moduleAffiliation = "SSOTickets")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SsoHeaderTicketExtractorConfigImpl implements SsoHeaderTicketExtractorConfig {

	/**
	 * Required; names the header whose value becomes the ticket.
	 */
	@StringProperty(description = "The name of the header bearing the value to be extracted.", optional = false, exampleValues = {"X-Login-OTP", "X-LOGIN-TOKEN"})
	private String headerName;

	/**
	 * Decoding comes before the transformer chain, so each transformer sees the decoded text.
	 */
	@BooleanProperty(
		displayName = "URL-Decode Header Value",
		description = "If enabled, URL-decodes the extracted value using character set UTF8.<p>URL-decoding is applied before the 'String Transformers' run.</p>",
		optional = true,
		defaultValue = "true")
	private boolean urlDecodeValue;

	@PluginListProperty(
		description = "The chain of string transformers that transform the extracted string value to the final extraction result.",
		optional = true,
		minElements = 1)
	@Singular
	private List<StringTransformerConfig> stringTransformers;

	public String headerName() {
		return headerName;
	}

	@Override
	public boolean urlDecodeValue() {
		return urlDecodeValue;
	}

	public List<StringTransformerConfig> stringTransformers() {
		return stringTransformers;
	}
}
