/*
 * Authenticates at a mail server with a fixed username and an OAuth 2.0 access token from a client
 * credentials grant provider. Each getPassword call asks the provider's loader for a token and
 * returns it where a password would otherwise go. The extra mail properties limit the offered
 * mechanisms to XOAUTH2 for the protocol in use.
 */
package com.taldezo.iam.core.misc.impl.email;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Properties;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
		displayName = "SMTP Authentication With OAuth 2.0 Client Credentials Grant",
		description = "XOAuth2 authentication for SMTP servers.")
public class SmtpAuthenticationXOAuth2Config implements SmtpAuthenticationConfig {

	@StringProperty(
			description = "The username used to authenticate at the mail server.",
			optional = false,
			exampleValues = {"user@domain.com"})
	private String username;  // NOSONAR incorrect warning

	@PluginProperty(
			description = "The OAuth 2.0 Client Credential Grant configuration used to obtain the access token.",
			optional = false)
	private ClientCredentialsGrantTokenProvider accessTokenProvider; // NOSONAR incorrect warning

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getPassword() {
		// Both the loader and the token endpoint URL come from the same provider, so a null
		// provider fails here with a NullPointerException.
		return accessTokenProvider.getRemoteAccessTokenLoader().getAccessToken(accessTokenProvider.getTokenEndpointURL());
	}

	@Override
	public Properties additionalMailProperties(final EmailTransferProtocol protocol) {
		final Properties props = new Properties();
		// The key is built from the protocol's technical name, so a name of x yields
		// mail.x.auth.mechanisms.
		props.setProperty("mail." + protocol.getTechnicalName() + ".auth.mechanisms", "XOAUTH2");
		return props;
	}

}
