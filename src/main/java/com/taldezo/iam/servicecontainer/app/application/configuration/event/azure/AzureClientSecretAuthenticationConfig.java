/*
 * Plugin configuration for Azure client secret authentication. Its three required properties are
 * the tenant ID, the client ID and a sensitive client secret, and getAuthenticationSettings copies
 * them into a ClientSecretAuthenticationSettings record.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.azure;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

/**
 * Authentication of an application registered in Microsoft Entra ID with a client secret.
 */
@Plugin(
	displayName = "Azure Client Secret Authentication",
	description = "Authenticates an application registered in Microsoft Entra ID with a client secret."
)
public final class AzureClientSecretAuthenticationConfig implements AzureAuthenticationConfig {

	@StringProperty(
		description = "The Microsoft Entra ID tenant (directory) ID.",
		optional = false,
		displayName = "Tenant ID"
	)
	private String tenantId;

	@StringProperty(
		description = "The client (application) ID of the registered application.",
		optional = false,
		displayName = "Client ID"
	)
	private String clientId;

	@StringProperty(
		description = "The client secret of the registered application.",
		optional = false,
		isSensitive = true
	)
	private String clientSecret;

	@Override
	public AzureAuthenticationSettings getAuthenticationSettings() {
		// Each call builds a new record from the current field values, with each field going to
		// the component of the same name.
		return AzureAuthenticationSettings.ClientSecretAuthenticationSettings.builder()
			.tenantId(tenantId)
			.clientId(clientId)
			.clientSecret(clientSecret)
			.build();
	}
}
