/*
 * Exposes bindings for the user roles resource provider: identifier and condition come from the
 * provider config, while the role transformation comes from the authorization server config. Both
 * configs are injected, so the transformation stays shared server-wide rather than set per
 * resource.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.api.domain.service.roles.RoleTransformationProvider;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2UserRolesResourceProviderConfig;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceIdentifier;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(OAuth2UserRolesResourceProviderConfig.class)
public final class OAuth2UserRolesResourceProviderModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	@Exposed
	@Provides
	OAuth2ResourceIdentifier provideIdentifier(final OAuth2UserRolesResourceProviderConfig config) {
		return new OAuth2ResourceIdentifier(config.getIdentifier());
	}

	/**
	 * Reads the transformation from the server-wide config, not from this provider's config.
	 */
	@Exposed
	@Provides
	RoleTransformationProvider provideRoleTransformation(final OAuth2AuthorizationServerConfigSpec config) {
		return config.getRoleTransformationProvider();
	}

	/**
	 * Forwarded as is, including when empty.
	 */
	@Exposed
	@Provides
	Optional<ClaimCondition> provideCondition(final OAuth2UserRolesResourceProviderConfig config) {
		return config.getCondition();
	}

}
