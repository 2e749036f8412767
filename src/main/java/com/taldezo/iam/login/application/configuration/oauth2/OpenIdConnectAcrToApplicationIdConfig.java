/*
 * Holds one mapping from an OpenID Connect ACR value to the application ID whose authentication
 * flow is started when a request asks for that ACR. Both fields are required plugin properties.
 * Lombok supplies getters, a builder, and no-args and all-args constructors, so the plugin
 * framework can create an empty instance and fill it, and code can also build one directly.
 */
package com.taldezo.iam.login.application.configuration.oauth2;

import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "ACR to Flow Application ID Mapping",
        description = "An authentication flow can be started based on a requested ACR value."
                + " If a configured ACR Value is found in the OpenID Connect request, the authentication flow of the configured application ID is started."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenIdConnectAcrToApplicationIdConfig {

	/**
	 * Declared case sensitive, so a configured value "gold" does not match a requested "Gold".
	 */
	@StringProperty(displayName = "ACR Value",
	                description = "When a requested ACR value matches this ACR, the configured Flow Application ID is started. "
			                + "Note: The ACR value is case sensitive.",
	                optional = false)
	private String acrValue;

	/**
	 * This is a nested config rather than a plain string, so the ID follows ApplicationIdConfig's
	 * length and character rules and is read through its getId().
	 */
	@PluginProperty(displayName = "Flow Application ID",
	                description = "Application ID Flow to start, if a configured ACR is found in the OpenID Connect request.",
	                optional = false)
	private ApplicationIdConfig flowApplicationId;

}
