/*
 * When OpenIdConnectDefaultAcrClaimConfig is configured, exposes the flow selection settings held
 * in the authorization server's OpenID Connect code grant settings.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectDefaultAcrClaimConfig;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2ApplicationFlowSelectionSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OpenIdConnectDefaultAcrClaimConfig.class)
public class OpenIdConnectDefaultAcrClaimModule extends PrivateModule {

	@Provides
	@Exposed
	OAuth2ApplicationFlowSelectionSettings provideFlowSelectionSettings(OAuth2AuthorizationServerConfigSpec configSpec) {
		// A server config without OIDC code grant settings makes provisioning fail with
		// FailureException rather than yielding empty settings.
		OAuth2OidcAuthorizationCodeGrantSettings oAuth2AuthorizationCodeGrantSettings =
				configSpec.getOidcCodeGrantSettings()
						.orElseThrow(() -> new FailureException("No OpenID Connect code grant settings found: Not configured?"));
		return oAuth2AuthorizationCodeGrantSettings.getFlowSelectionSettings();
	}

	@Override
	protected void configure() {
	}
}
