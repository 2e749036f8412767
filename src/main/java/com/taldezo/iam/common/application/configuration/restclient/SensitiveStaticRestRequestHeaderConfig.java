/*
 * Static request header whose value is marked sensitive in configuration. Lombok's Getter supplies
 * the getHeaderName and getHeaderValue methods required by StaticRestRequestHeaderConfig, and
 * FieldDefaults makes both fields private.
 */
package com.taldezo.iam.common.application.configuration.restclient;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Plugin(displayName = "Sensitive Static REST Request Header",
		description = "A HTTP REST Request header with a sensitive header value.")
public class SensitiveStaticRestRequestHeaderConfig implements StaticRestRequestHeaderConfig {

	/**
	 * Validated against HTTP_HEADER_NAME_REGEX, which allows one or more letters, digits,
	 * underscores or hyphens. For example, App-ID passes, while App ID fails because of the space.
	 */
	@StringProperty(
			optional = false,
			description = "The header name of the HTTP REST Request header.",
			validationRegex = HTTP_HEADER_NAME_REGEX,
			exampleValues = {"App-ID", "App-Key"})
	String headerName;

	@StringProperty(
			optional = false,
			isSensitive = true,
			description = "The header value of the HTTP REST Request header.",
			exampleValues = {"App-1"})
	String headerValue;
}
