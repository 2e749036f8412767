/*
 * Turns a target rule-condition config into exposed settings holding optional audience and
 * resource patterns. The module has no other bindings.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.tokenexchange;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.condition.TargetOAuth2TokenExchangeRuleConditionConfig;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.condition.TargetOAuth2TokenExchangeRuleConditionSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(TargetOAuth2TokenExchangeRuleConditionConfig.class)
public final class TargetOAuth2TokenExchangeRuleConditionModule extends PrivateModule {

	@Provides
	@Exposed
	TargetOAuth2TokenExchangeRuleConditionSettings provideTargetOAuth2TokenExchangeRuleConditionSettings(TargetOAuth2TokenExchangeRuleConditionConfig config) {
		return TargetOAuth2TokenExchangeRuleConditionSettings.builder()
				.audiencePattern(Optional.ofNullable(config.getRequestedAudience()))
				.resourcePattern(Optional.ofNullable(config.getRequestedResource()))
				.build();
	}

	@Override
	protected void configure() {
	}

}
