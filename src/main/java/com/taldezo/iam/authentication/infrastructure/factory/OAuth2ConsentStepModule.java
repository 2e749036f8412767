/*
 * Builds the objects for the OAuth 2.0 consent step, and is selected by OAuth2ConsentStepConfig
 * through @ModuleForConfig. Most providers first find the authorization server config whose ID is
 * stored in the flow's code-grant session attribute, then derive the client provider, scope
 * conditions and consent storage from it. Consent settings come in a local and a remote kind; each
 * provider checks that the configured consent config is of its own kind, so only the configured
 * variant can be injected successfully. The remote encoder and verifier are built from the remote
 * settings, and the @Exposed providers plus the expose calls in configure define what the
 * enclosing injector can see.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.provider.scope.OAuth2ScopeCondition;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AsConfigsSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentStepConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2LocalConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2RemoteConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopesSettingsConfig;
import com.taldezo.iam.oauth2.application.service.OAuth2RemoteConsentServiceImpl;
import com.taldezo.iam.oauth2.application.service.consent.OAuth2ConsentSettingsFactory;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2ScopesSettings;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2LocalConsentSettings;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2RemoteConsentSettings;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentClientProvider;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentClientProviderImpl;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentStepSession;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentEncoder;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentVerifier;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;
import com.taldezo.iam.oauth2.domain.service.consent.OAuth2ConsentService;
import com.taldezo.iam.oauth2.domain.service.consent.OAuth2ConsentServiceImpl;
import com.taldezo.iam.oauth2.domain.service.consent.OAuth2LocalConsentStorageService;
import com.taldezo.iam.oauth2.domain.service.consent.OAuth2RemoteConsentService;
import com.taldezo.iam.oauth2.domain.service.consent.OpenIdProviderUserAgentStateServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException.checkPresent;
import static com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException.checkTrue;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;

/**
 * Guice module for OAuth 2.0 authorization related classes.
 */
@ModuleForConfig(OAuth2ConsentStepConfig.class)
public class OAuth2ConsentStepModule extends PrivateModule {

  @Exposed
  @Provides
  OAuth2ConsentStepSession provideOAuth2ConsentStepSession(FlowSession flowSession) {
    // The consent step's own session state is pulled out of the shared FlowSession by type through
    // the step-session helper.
    return StepSessionModuleHelper.retrieveStepSession(flowSession, OAuth2ConsentStepSession.class);
  }

  @Exposed
  @Provides
  OAuth2ConsentClientProvider provideClientLoader(Optional<OAuth2AsConfigsSpec> config,
                                                  OAuth2AuthorizationCodeGrantFlowSessionAttribute sessionAttribute) {
    // The server config is resolved anew on each provision from the session attribute's server ID,
    // so the client loader matches the authorization server the current flow is using.
    OAuth2ClientLoader clientLoader = getOAuth2AuthorizationServerConfigSpec(config, sessionAttribute).getClientLoader();
    return new OAuth2ConsentClientProviderImpl(sessionAttribute, clientLoader);
  }

  @Provides
  Optional<OAuth2ScopesSettingsConfig> provideOAuth2ScopesSettingsConfig(Optional<OAuth2AsConfigsSpec> config,
                                                                         OAuth2AuthorizationCodeGrantFlowSessionAttribute sessionAttribute) {
    return getOAuth2AuthorizationServerConfigSpec(config, sessionAttribute).getScopesSettingsConfig();
  }

  @Provides
  List<OAuth2ScopeCondition> provideOAuth2ScopeConditions(Optional<OAuth2ScopesSettingsConfig> scopesSettingsConfig,
                                                          PluginConfigToLogic toLogic) {
    // Falls back to an empty list: with no scopes settings config, the map calls are skipped and
    // orElse yields no scope conditions rather than an empty Optional.
    return scopesSettingsConfig.map(toLogic::<OAuth2ScopesSettings>getLogic)
        .map(OAuth2ScopesSettings::scopeConditions)
        .orElse(Collections.emptyList());
  }

  @Exposed
  @Provides
  RedFlag provideRedFlag(OAuth2ConsentStepConfig config) {
    // Converts the step's configured red-flag setting into the domain RedFlag that the enclosing
    // flow injects.
    return config.getRedFlag().toRedFlag();
  }

  @Provides
  OAuth2RemoteConsentSettings provideRemoteConsentSettings(Optional<OAuth2ConsentConfig> consentConfig) {
    // The same message is used for both a missing config and a config of the local kind, because
    // either way remote settings cannot be built.
    OAuth2ConsentConfig config = checkPresent(consentConfig, "An OAuth 2.0 Remote Consent Config is required.");
    checkTrue(config instanceof OAuth2RemoteConsentConfig, "An OAuth 2.0 Remote Consent Config is required.");
    // The instanceof check just above guards this cast; the factory is handed the original
    // Optional, and orElseThrow unwraps its result.
    return (OAuth2RemoteConsentSettings) OAuth2ConsentSettingsFactory.consentSettings(consentConfig).orElseThrow();
  }

  /**
   * Provides the typed local config so provideLocalConsentSettings can depend on it; injecting it
   * under a remote configuration fails at the checkTrue step.
   */
  @Provides
  OAuth2LocalConsentConfig provideLocalConsentConfig(Optional<OAuth2ConsentConfig> consentConfig) {
    OAuth2ConsentConfig config = checkPresent(consentConfig, "An OAuth 2.0 Local Consent Config is required.");
    checkTrue(config instanceof OAuth2LocalConsentConfig, "An OAuth 2.0 Local Consent Config is required.");
    return (OAuth2LocalConsentConfig) consentConfig.orElseThrow();
  }

  @Provides
  OAuth2LocalConsentSettings provideLocalConsentSettings(OAuth2LocalConsentConfig consentConfig) {
    // Unlike the remote provider, this passes the already-unwrapped config, and the factory's
    // result is cast directly without unwrapping an Optional.
    return (OAuth2LocalConsentSettings) OAuth2ConsentSettingsFactory.consentSettings(consentConfig);
  }

  @Provides
  @Exposed
  Optional<OAuth2LocalConsentStorageService> provideLocalConsentStorageService(OAuth2AuthorizationCodeGrantFlowSessionAttribute sessionAttribute,
                                                                               Optional<OAuth2AsConfigsSpec> config,
                                                                               PluginConfigToLogic toLogic) {
    // Empty when the selected authorization server has no consent-storage config; otherwise that
    // plugin config is turned into the storage service.
    return getOAuth2AuthorizationServerConfigSpec(config, sessionAttribute).getConsentStorageConfig().map(toLogic::getLogic);
  }

  @Provides
  RemoteConsentEncoder provideConsentEncoder(OAuth2RemoteConsentSettings settings) {
    // AuditLogger::log is passed as a callback, so the encoder can record audit entries without
    // holding a logger of its own.
    return new RemoteConsentEncoder(settings.signer(), settings.encrypter(), AuditLogger::log);
  }

  @Provides
  RemoteConsentVerifier provideConsentVerifier(OAuth2RemoteConsentSettings settings, OAuth2OidcAuthorizationCodeGrantSettings asSettings) {
    // The verifier and decrypter from the same remote settings reverse the signer and encrypter
    // the encoder uses; the grant settings are passed along for the verifier's own checks.
    return new RemoteConsentVerifier(settings.verifier(), settings.decrypter(), asSettings);
  }

  @Override
  protected void configure() {
    // Each consent service is bound and immediately exposed, so the enclosing flow can inject the
    // interfaces while the implementations stay private.
    bind(OAuth2ConsentService.class).to(OAuth2ConsentServiceImpl.class);
    expose(OAuth2ConsentService.class);
    bind(OAuth2RemoteConsentService.class).to(OAuth2RemoteConsentServiceImpl.class);
    expose(OAuth2RemoteConsentService.class);
    bind(OpenIdProviderUserAgentStateService.class).to(OpenIdProviderUserAgentStateServiceImpl.class);
    expose(OpenIdProviderUserAgentStateService.class);
  }

  private static OAuth2AuthorizationServerConfigSpec getOAuth2AuthorizationServerConfigSpec(Optional<OAuth2AsConfigsSpec> config,
                                                                                            OAuth2AuthorizationCodeGrantFlowSessionAttribute oauth2AuthorizationCodeGrantFlowSessionAttribute) {
    // The server ID comes from the current flow's code-grant session attribute, so the lookup
    // depends on that attribute being present in scope.
    AuthorizationServerId authorizationServerId = oauth2AuthorizationCodeGrantFlowSessionAttribute.authorizationServerId();
    // The result is empty, and checkPresent reports the quoted server ID, both when no
    // OAuth2AsConfigsSpec is bound and when no server config matches that ID.
    return checkPresent(config
            .flatMap(configSpec -> configSpec.findOAuth2AuthorizationServerConfigSpec(authorizationServerId)),
        "Configuration for OAuth 2.0 authorization server with ID " + logSafeQuote(authorizationServerId.id()) + " is required");
  }

}
