package com.taldezo.iam.servicecontainer.app.application.configuration.event.azure;

import java.io.File;

import lombok.Builder;

/**
 * How IAM authenticates to Azure services (Microsoft Entra ID); the client factory builds the
 * credential from it.
 */
public interface AzureAuthenticationSettings {

	/** The default Azure credential chain (environment, managed identity and so on). */
	record DefaultAuthenticationSettings() implements AzureAuthenticationSettings {}

	/** A client certificate from a PFX/PKCS#12 keystore. */
	@Builder
	record CertificateAuthenticationSettings(
			String tenantId,
			String clientId,
			File certificate,
			String password) implements AzureAuthenticationSettings {}

	/** A client secret. */
	@Builder
	record ClientSecretAuthenticationSettings(
			String tenantId,
			String clientId,
			String clientSecret) implements AzureAuthenticationSettings {}
}
