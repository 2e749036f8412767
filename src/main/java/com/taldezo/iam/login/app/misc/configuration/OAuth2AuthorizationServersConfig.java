/*
 * Plugin configuration that holds every OAuth 2.0 authorization server, with at least one
 * required. It offers lookup by server identifier in two ways: statically, through the login app
 * settings of a configuration context, or on an instance. Lombok supplies a builder and both
 * constructors.
 */
package com.taldezo.iam.login.app.misc.configuration;

import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AsConfigsSpec;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

@Plugin(
		description = "Configuration for all OAuth 2.0 Authorization Servers.",
		displayName = "OAuth 2.0/OIDC Authorization Servers"
)
/**
 * Configuration record holding all OAuth 2.0 Authorization Server (AS) configurations.
 */
@PluginLicenseRestriction(
		moduleAffiliation = "OAuthServer"
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OAuth2AuthorizationServersConfig implements OAuth2AsConfigsSpec {

	@PluginListProperty(
			displayName = AS_DISPLAY_NAME,
			description = "The list of configured Authorization Servers (AS).",
			optional = false,
			minElements = 1
	)
	@Singular
	private List<OAuth2ASConfig> authorizationServers;

	public static final String AS_DISPLAY_NAME = "Authorization Servers";

	/**
	 * Reaches the servers through the login app settings for the context. Absent settings fall
	 * back to an empty list and give an empty result. If two servers share an identifier, the
	 * first one in list order wins.
	 */
	public static Optional<OAuth2ASConfig> getASConfigById(AuthorizationServerId id, ConfigurationContext ctx) {
		return Loginapp
				.get(ctx)
				.getOAuth2ASSettings()
				.map(OAuth2AuthorizationServersConfig::getOAuth2AuthorizationServerConfigSpecs)
				.orElse(Collections.emptyList())
				.stream()
				.filter(s -> s.getOAuth2ASIdentifier().equals(id))
				.findFirst();
	}

	@Override
	public Collection<OAuth2ASConfig> getOAuth2AuthorizationServerConfigSpecs() {
		return authorizationServers;
	}

	/**
	 * Compares identifiers with equals and returns the first match, or an empty Optional when none
	 * matches.
	 */
	public Optional<OAuth2ASConfig> findOAuth2AuthorizationServerConfigSpec(AuthorizationServerId authorizationServerId) {
		return authorizationServers.stream()
				.filter(config -> config.getOAuth2ASIdentifier().equals(authorizationServerId))
				.findFirst();
	}
}
