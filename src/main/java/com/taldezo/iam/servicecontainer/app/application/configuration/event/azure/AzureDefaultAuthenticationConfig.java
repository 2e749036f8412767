/*
 * Plugin configuration that selects the default Azure credential chain. It has no properties, so
 * getAuthenticationSettings always returns an empty DefaultAuthenticationSettings record.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.azure;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

/**
 * Authentication with the default Azure credential chain.
 */
@Plugin(
	displayName = "Azure Default Authentication",
	description = "Authenticates with the default Azure credential chain." +
		"\n" +
		"<p>The credential is taken from the environment (e.g. <code>AZURE_CLIENT_ID</code>, " +
		"<code>AZURE_TENANT_ID</code>, <code>AZURE_CLIENT_SECRET</code>), a managed identity or another " +
		"source of the chain, according to the Azure documentation.</p>"
)
public final class AzureDefaultAuthenticationConfig implements AzureAuthenticationConfig {

	@Override
	public AzureAuthenticationSettings getAuthenticationSettings() {
		// A record without components equals every other instance of its type, so a new one per
		// call makes no difference.
		return new AzureAuthenticationSettings.DefaultAuthenticationSettings();
	}
}
