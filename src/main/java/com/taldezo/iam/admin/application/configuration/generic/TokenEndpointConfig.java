/*
 * Holds the one required repository configuration for a generic token endpoint. The generated
 * getter exposes it, and Lombok supplies the builder and both constructors.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.admin.api.application.configuration.token.generic.GenericTokenRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Represents an instance of a generic token endpoint.
 */
@Plugin(
		displayName = "Generic Token Endpoint",
        description = "Configures a REST endpoint for a specific token type.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class TokenEndpointConfig {
	/**
	 * Typed as the interface, so any repository plugin can be chosen, such as the token-based one
	 * above, which builds repositories per token type and administrator.
	 */
	@PluginProperty(description = "Defines the repository to be used for this token endpoint.", optional = false)
	private GenericTokenRepositoryConfig tokenRepository;
}
