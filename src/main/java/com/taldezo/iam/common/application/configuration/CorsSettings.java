/*
 * Holds the CORS configuration as a list of case-insensitive origin patterns plus a strict
 * validation flag. Lombok supplies getters, a builder and both constructors, and the annotation
 * texts describe each property in the configuration tool.
 */
package com.taldezo.iam.common.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import java.util.List;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

/**
 * CORS configuration.
 */
@Plugin(
	description = "CORS Settings.",
	displayName = "CORS Settings"
)
@Getter
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
public class CorsSettings {

	/**
	 * A compile-time constant, because annotation attributes accept only constants.
	 */
	private static final String STRICT_CORS_VALIDATION_DISPLAY_NAME = "Strict CORS Validation";

	@RegexListProperty(
		displayName = "Allowed Origins",
		description = "" +
			"<p>A list of regular expressions for the origins allowed to execute cross domain requests" +
			" ('preflight checks') to the REST API." +
			" If no origins are configured, the server will deny any CORS requests.</p>" +
			"<p>Note that if a TLS tunnel is terminated by a load balancer which connects to IAM via http," +
			" IAM will consider most requests as CORS requests unless 'Strict CORS Validation' is deactivated.</p>",
		optional = true,
		minElements = 1,
		exampleElements = {
			"https://myhost",
			"https://myhost:8443",
			"https?://myotherhost\\.com(:90|:9443)?", // regex example
		},
		caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE)
	@Singular
	private List<Pattern> allowedOrigins;

	/**
	 * The configured default is true. However, this plain boolean field starts as false when built
	 * with the builder or the no-argument constructor, unless it is set explicitly.
	 */
	@BooleanProperty(
		displayName = STRICT_CORS_VALIDATION_DISPLAY_NAME,
		description = "" +
			"<p>Match the 'Origin' header of the browser exactly.</p>\n" +
			"<p>Disabling this flag allows Airlock IAM to be connected to e.g. a load-balancer\n" +
			"without TLS (load-balancer terminates TLS):\n" +
			"<ul><li>'https://yourhost.com:443' is then considered a match compared to 'http://yourhost.com:80', and treated as same-origin</li></ul>\n" +
			"</p>\n<p>Note that this setting does not influence the 'Allowed Origins'.</p>\n",
		defaultValue = "true",
		optional = true)
	private boolean strictCorsValidation;

}
