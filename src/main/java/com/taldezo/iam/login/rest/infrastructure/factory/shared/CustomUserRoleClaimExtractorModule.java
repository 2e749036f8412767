/*
 * Private module for CustomUserRoleClaimConfig that exposes the claim name, the optional claim
 * condition and a RoleTransformationProvider. The name and condition come from the claim config.
 * The role transformation comes from the shared OAuth2AuthorizationServerConfigSpec instead, so
 * every role claim set up through this module uses the server-wide transformation.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.api.domain.service.roles.RoleTransformationProvider;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomUserRoleClaimConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(CustomUserRoleClaimConfig.class)
public final class CustomUserRoleClaimExtractorModule extends PrivateModule {

	@Exposed
	@Provides
	String provideClaimName(CustomUserRoleClaimConfig config) {
		return config.getClaimName();
	}

	@Exposed
	@Provides
	Optional<ClaimCondition> provideCondition(CustomUserRoleClaimConfig config) {
		return config.getClaimCondition();
	}

	@Exposed
	@Provides
	RoleTransformationProvider provideRoleTransformation(OAuth2AuthorizationServerConfigSpec configSpec) {
		// Ignores the claim config entirely and returns the provider held by the server config
		// spec.
		return configSpec.getRoleTransformationProvider();
	}

	@Override
	protected void configure() {
	}

}
