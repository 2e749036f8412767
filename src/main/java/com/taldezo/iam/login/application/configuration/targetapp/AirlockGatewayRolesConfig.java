/*
 * Configures which roles are added to an Airlock Gateway session. A required role provider
 * supplies the roles, and an optional timeout provider sets idle timeouts and lifetimes for all of
 * them. The class only holds these two settings and exposes them through Lombok getters.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Roles from the Role Provider will be added to the Airlock Gateway session. "
                + "The Timeout Provider can be used to set custom session idle timeouts and lifetimes. "
                + "The timeouts are applied to all provided roles. "
                + "If no timeouts are provided and the role doesn't have timeouts, the Airlock Gateway defaults are applied."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class AirlockGatewayRolesConfig implements WafCredentialProviderConfig {

	@PluginProperty(description = "All roles which are provided will be added to the Airlock Gateway session.",
	                optional = false)
	private RoleProviderConfig roleProvider;

	/**
	 * This field is optional and may be null, so callers of getTimeoutProvider() must handle that
	 * case. Per the description, each role's own timeouts or the gateway defaults then apply.
	 */
	@PluginProperty(
			description = "The Timeout Provider will be applied to all provided roles. "
					+ "The roles idle timeouts and lifetimes are preserved, when neither is overwritten by a timeout provider.",
			optional = true
	)
	private TimeoutProviderConfig timeoutProvider;

}
