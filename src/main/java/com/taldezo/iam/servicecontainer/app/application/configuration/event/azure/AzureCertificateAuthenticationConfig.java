/*
 * Plugin configuration for Azure certificate authentication. It carries a tenant ID, a client ID,
 * a readable keystore file and the keystore password, and converts them into
 * CertificateAuthenticationSettings. All four properties are mandatory, and the password is marked
 * sensitive.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.azure;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.io.File;

/**
 * Authentication of an application registered in Microsoft Entra ID with a client certificate.
 */
@Plugin(
	displayName = "Azure Certificate Authentication",
	description = "Authenticates an application registered in Microsoft Entra ID with a client certificate." +
		"\n" +
		"<p>The certificate and its private key are read from a PFX (PKCS#12) keystore.</p>"
)
public final class AzureCertificateAuthenticationConfig implements AzureAuthenticationConfig {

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

	/**
	 * The keystore file itself, not a separately extracted certificate, is what goes into the
	 * certificate component of the settings below.
	 */
	@FileProperty(
		description = "The PFX (PKCS#12) keystore holding the client certificate and its private key.",
		optional = false,
		isFile = true,
		assureReadable = true,
		exampleValues = {"instances/common/azure-client.pfx"}
	)
	private File keystore;

	@StringProperty(
		description = "The password of the keystore.",
		optional = false,
		isSensitive = true
	)
	private String keystorePassword;

	@Override
	public AzureAuthenticationSettings getAuthenticationSettings() {
		// A new settings record is built on every call from the current field values, with
		// keystore mapped to certificate and keystorePassword mapped to password.
		return AzureAuthenticationSettings.CertificateAuthenticationSettings.builder()
			.tenantId(tenantId)
			.clientId(clientId)
			.certificate(keystore)
			.password(keystorePassword)
			.build();
	}
}
