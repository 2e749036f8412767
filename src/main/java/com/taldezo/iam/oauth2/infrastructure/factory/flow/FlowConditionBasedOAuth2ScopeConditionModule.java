/*
 * A Guice private module, chosen through its annotation for the flow-condition scope
 * configuration, builds two exposed values from that one config object. The first is a compiled
 * regex Pattern taken from the scope matcher. The second is an OAuth2ScopeCondition that the
 * plugin mapper builds from the nested condition config. configure adds nothing, so the two
 * @Provides methods are the module's whole output.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.flow;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.oauth2.api.domain.model.provider.scope.OAuth2ScopeCondition;
import com.taldezo.iam.oauth2.application.configuration.scope.FlowConditionBasedOAuth2ScopeConditionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.regex.Pattern;

@ModuleForConfig(FlowConditionBasedOAuth2ScopeConditionConfig.class)
public final class FlowConditionBasedOAuth2ScopeConditionModule extends PrivateModule {
	
	@Exposed
	@Provides
	Pattern provideScopeMatcherPattern(FlowConditionBasedOAuth2ScopeConditionConfig config) {
		return config.getScopeMatcher().compile();
	}
	
	@Exposed
	@Provides
	OAuth2ScopeCondition provideOAuth2ScopeCondition(FlowConditionBasedOAuth2ScopeConditionConfig config, PluginConfigToLogic pluginConfigToLogic) {
		// The nested condition config is turned into its runtime logic by PluginConfigToLogic, so
		// the resulting type depends on which condition plugin is configured.
		return pluginConfigToLogic.getLogic(config.getCondition());
	}
	
	@Override
	protected void configure() {
		// nothing to do
	}
}
