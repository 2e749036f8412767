/*
 * A Guice private module, selected for the role-based scope configuration, exposes the compiled
 * regex Pattern of the configured scope matcher and binds nothing else.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.flow;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.scope.RoleBasedOAuth2ScopeConditionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.regex.Pattern;

@ModuleForConfig(RoleBasedOAuth2ScopeConditionConfig.class)
public final class RoleBasedOAuth2ScopeConditionModule extends PrivateModule {
	
	@Exposed
	@Provides
	Pattern provideScopeMatcherPattern(RoleBasedOAuth2ScopeConditionConfig config) {
		return config.getScopeMatcher().compile();
	}
	
	@Override
	protected void configure() {
		// nothing to do
	}
}
