/*
 * Private module for CustomUsernameClaimConfig that exposes the claim name, the optional claim
 * condition and an OAuth2UsernameTransformer. The transformer is read from the shared
 * OAuth2AuthorizationServerConfigSpec rather than from the claim config, so username claims from
 * this module share the server-wide transformation.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomUsernameClaimConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(CustomUsernameClaimConfig.class)
public final class CustomUsernameClaimExtractorModule extends PrivateModule {

	@Exposed
	@Provides
	String provideClaimName(CustomUsernameClaimConfig config) {
		return config.getClaimName();
	}

	@Exposed
	@Provides
	Optional<ClaimCondition> provideCondition(CustomUsernameClaimConfig config) {
		return config.getClaimCondition();
	}

	@Exposed
	@Provides
	OAuth2UsernameTransformer provideUsernameTransformer(OAuth2AuthorizationServerConfigSpec configSpec) {
		// Does not depend on the claim config, so it returns the same server config's transformer
		// for every claim.
		return configSpec.getUsernameTransformer();
	}

	@Override
	protected void configure() {
	}

}
