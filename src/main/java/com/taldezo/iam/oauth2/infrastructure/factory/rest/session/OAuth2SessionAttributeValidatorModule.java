/*
 * Turns the configured custom session attributes into a rule-based validator. Each attribute
 * config becomes a rule holding its name, value pattern and updatable flag, and the rules are
 * keyed by name. The resulting validator is the only thing this private module exposes.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.session;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2CustomSessionAttributeConfig;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionManagementEndpointConfig;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2CustomSessionAttributeValidator;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2CustomSessionAttributeValidatorRule;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2RuleBasedCustomSessionAttributeValidator;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Build {@link OAuth2CustomSessionAttributeValidator}
 */
public final class OAuth2SessionAttributeValidatorModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	@Exposed
	@Provides
	OAuth2CustomSessionAttributeValidator provideOAuth2CustomSessionAttributeValidator(
			OAuth2AuthorizationServerConfigSpec apiConfig
	) {
		// The session management endpoint config must be present, and checkPresent is handed this
		// message for the absent case.
		final OAuth2SessionManagementEndpointConfig sessionManagement = ServiceConfigurationException.checkPresent(
				apiConfig.getOAuth2SessionManagementEndpointConfig(),
				"OAuth 2.0 Session Management endpoint is not configured"
		);
		final List<OAuth2CustomSessionAttributeConfig> sessionAttributes = sessionManagement.getCustomSessionAttributes();
		// Collectors.toMap throws IllegalStateException if two attributes share a name, so
		// attribute names must be unique. An empty attribute list yields an empty rule map.
		final Map<String, OAuth2CustomSessionAttributeValidatorRule> rules = sessionAttributes.stream()
				.map(sessionAttribute -> OAuth2CustomSessionAttributeValidatorRule.builder()
						.name(sessionAttribute.getName())
						.pattern(sessionAttribute.getValuePattern())
						.updatable(sessionAttribute.isUpdatable())
						.build()
				)
				.collect(Collectors.toMap(
						OAuth2CustomSessionAttributeValidatorRule::getName,
						rule -> rule
				));
		return OAuth2RuleBasedCustomSessionAttributeValidator.sessionAttributeValidatorWithRules(rules);
	}
}
