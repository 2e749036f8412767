/*
 * Holds, as a flow condition, while the flow session carries an OAuth 2.0 authorization code grant
 * attribute; the LogicForConfig annotation ties it to its configuration class.
 */
package com.taldezo.iam.oauth2.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.oauth2.application.configuration.OAuth2CodeGrantInProgressConditionConfig;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(OAuth2CodeGrantInProgressConditionConfig.class)
public class OAuth2CodeGrantInProgressCondition implements FlowCondition {

	private final Provider<FlowAttributeService> attributes;

	@Inject
	public OAuth2CodeGrantInProgressCondition(Provider<FlowAttributeService> attributes) {
		this.attributes = attributes;
	}

	@Override
	public boolean isFulfilled() {
		// The service comes from the provider at evaluation time rather than at construction, and
		// the condition is true exactly when the attribute lookup returns a value.
		return attributes.get().findAttribute(OAuth2AuthorizationCodeGrantFlowSessionAttribute.class).isPresent();
	}

	public String displayName() {
		return "OAuth 2.0 Code Grant in Progress";
	}

}
