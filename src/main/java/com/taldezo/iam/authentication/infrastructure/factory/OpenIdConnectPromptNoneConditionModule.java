/*
 * For OpenIdConnectPromptNoneConditionConfig, exposes the OpenID Connect authorization request
 * saved in the current flow's code grant attribute.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.oauth2.application.configuration.authorization.OpenIdConnectPromptNoneConditionConfig;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(OpenIdConnectPromptNoneConditionConfig.class)
public class OpenIdConnectPromptNoneConditionModule extends PrivateModule {

	@Provides
	@Exposed
	Optional<OAuth2OidcAuthorizationRequestAttributes> provideOAuth2OidcAuthorizationRequest(FlowAttributeService attributes) {
		// Empty when the flow holds no OAuth2AuthorizationCodeGrantFlowSessionAttribute, so
		// consumers get an empty Optional instead of an injection failure.
		return attributes.findAttribute(OAuth2AuthorizationCodeGrantFlowSessionAttribute.class)
				.map(OAuth2AuthorizationCodeGrantFlowSessionAttribute::request);
	}

	@Override
	protected void configure() {
	}
}
