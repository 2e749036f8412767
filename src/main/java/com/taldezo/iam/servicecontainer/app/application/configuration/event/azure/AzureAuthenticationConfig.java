package com.taldezo.iam.servicecontainer.app.application.configuration.event.azure;

/**
 * Configures how IAM authenticates to Azure services (Microsoft Entra ID).
 */
public interface AzureAuthenticationConfig {

	/**
	 * @return the settings the Azure credential is built from
	 */
	AzureAuthenticationSettings getAuthenticationSettings();
}
