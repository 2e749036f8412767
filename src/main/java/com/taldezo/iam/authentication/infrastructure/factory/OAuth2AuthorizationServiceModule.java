/*
 * Wires the Guice bindings behind the OAuth 2.0 authorization endpoint, covering
 * authorization-code and OpenID Connect request validation, user-session validation and the
 * prompt=none path. As a PrivateModule it keeps every binding internal except the two services
 * passed to expose, so the validators and handlers bound here can only be reached through
 * OAuth2AuthorizationService or OpenIdConnectPromptNoneAuthorizationService. The provider methods
 * adapt configuration and repository data into the narrower types those internal classes inject.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.service.oauth2.OAuth2AuthorizationService;
import com.taldezo.iam.authentication.application.service.oauth2.OpenIdConnectPromptNoneAuthorizationService;
import com.taldezo.iam.authentication.application.service.oauth2.OpenIdConnectPromptNoneAuthorizationServiceImpl;
import com.taldezo.iam.authentication.application.service.oauth2.OpenIdConnectPromptNoneFlowResultHandler;
import com.taldezo.iam.authentication.application.service.oauth2.OpenIdConnectPromptNoneFlowResultHandlerImpl;
import com.taldezo.iam.authentication.application.service.targetapp.TargetApplicationRepository;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.authentication.OpenIdConnectLoginHintFlowHandler;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2ApplicationFlowSelectionSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;
import com.taldezo.iam.oauth2.domain.service.codegrant.CommonAuthorizationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.codegrant.DefaultOpenIdConnectUserSessionValidationService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCodeRequestValidatorImpl;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIdConnectAuthenticationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIdConnectAuthenticationRequestValidatorImpl;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIdConnectUserSessionValidationService;
import com.taldezo.iam.oauth2.domain.service.consent.OpenIdProviderUserAgentStateServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Guice module for OAuth 2.0 related classes.
 */
public class OAuth2AuthorizationServiceModule extends PrivateModule {

  /**
   * Yields an empty Optional when the server config has no login-hint flow config; otherwise
   * PluginConfigToLogic turns that plugin config into the handler instance, so consumers must
   * handle the absent case.
   */
  @Provides
  Optional<OpenIdConnectLoginHintFlowHandler> provideLoginHintHandler(OAuth2AuthorizationServerConfigSpec asConfig,
                                                                      PluginConfigToLogic toLogic) {
    return asConfig.getLoginHintFlowConfig().map(toLogic::getLogic);
  }

  /**
   * Returns a lambda instead of an ApplicationId, so the repository's default application is
   * looked up on each get() call rather than once at injection time.
   */
  @Provides
  Supplier<ApplicationId> provideDefaultApplication(TargetApplicationRepository applicationRepository) {
    return () -> applicationRepository.getDefaultApplication().getApplicationId();
  }

  /**
   * Narrows the grant settings to their flow-selection part, so consumers of this type need not
   * depend on the whole OAuth2OidcAuthorizationCodeGrantSettings.
   */
  @Provides
  OAuth2ApplicationFlowSelectionSettings provideFlowSelectionSettings(OAuth2OidcAuthorizationCodeGrantSettings oAuth2AuthorizationCodeGrantSettings) {
    return oAuth2AuthorizationCodeGrantSettings.getFlowSelectionSettings();
  }

  @Override
  protected void configure() {
    bind(OpenIdProviderUserAgentStateService.class).to(OpenIdProviderUserAgentStateServiceImpl.class);
    bind(OAuth2AuthorizationCodeRequestValidator.class).to(OAuth2AuthorizationCodeRequestValidatorImpl.class);
    bind(OpenIdConnectAuthenticationCodeRequestValidator.class).to(OpenIdConnectAuthenticationRequestValidatorImpl.class);
    // Untargeted binding: Guice constructs the concrete CommonAuthorizationCodeRequestValidator
    // itself, and it stays visible only inside this private module.
    bind(CommonAuthorizationCodeRequestValidator.class);
    bind(OpenIdConnectPromptNoneAuthorizationService.class).to(OpenIdConnectPromptNoneAuthorizationServiceImpl.class);
    // Without this expose, the binding above would be unreachable from the parent injector, like
    // the validators bound around it.
    expose(OpenIdConnectPromptNoneAuthorizationService.class);
    bind(OpenIdConnectUserSessionValidationService.class).to(DefaultOpenIdConnectUserSessionValidationService.class);
    // Bound untargeted and then exposed, so the concrete service is built inside this module with
    // access to all of its private bindings.
    bind(OAuth2AuthorizationService.class);
    expose(OAuth2AuthorizationService.class);
    bind(OpenIdProviderUserAgentStateService.class).to(OpenIdProviderUserAgentStateServiceImpl.class);
    bind(OpenIdConnectPromptNoneFlowResultHandler.class).to(OpenIdConnectPromptNoneFlowResultHandlerImpl.class);
  }

}
