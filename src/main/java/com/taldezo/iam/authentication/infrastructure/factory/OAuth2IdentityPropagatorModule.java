/*
 * Builds the Guice wiring for the OAuth 2.0 and OpenID Connect authorization code grant, including
 * its hybrid-flow variant, from a single OAuth2AuthorizationServerConfigSpec. Most provider
 * methods read a slice of that spec and turn it into a settings object, a generator or a claims
 * service, and PluginConfigToLogic turns configured plugin entries such as custom claims and ACR
 * selection into runtime logic. All of these feed provideOAuth2AuthorizationCodeService, which
 * takes most of its collaborators as Providers, so hybrid-only parts are resolved only when used.
 * Outside the module, only the bindings marked @Exposed are visible: response propagators, the
 * consent attribute, the code service and the session-state propagator.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.idpropagation.OAuth2IdentityPropagatorConfig;
import com.taldezo.iam.authentication.infrastructure.idpropagation.OAuth2AdditionalStatePropagator;
import com.taldezo.iam.authentication.infrastructure.idpropagation.OpenIdSessionManagementStatePropagator;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.domain.model.request.ContextPath;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.login.api.domain.model.location.propagate.URIPropagation;
import com.taldezo.iam.login.infrastructure.location.propagate.HeaderURIPropagation;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.token.OAuth2TokenEndpointGrantedScopeProcessorConfig;
import com.taldezo.iam.oauth2.application.service.OAuth2GrantsSessionServiceImpl;
import com.taldezo.iam.oauth2.domain.model.claims.IdTokenUserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantConsentSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.settings.HybridFlowSettings;
import com.taldezo.iam.oauth2.domain.model.settings.JwtAccessTokenFormatSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2AccessTokenSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectIdTokenSettings;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtension;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtensionProvider;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientIdTokenExtension;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientIdTokenExtensionProvider;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2StaticClientSettingsProvider;
import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2GrantedScopeProcessor;
import com.taldezo.iam.oauth2.domain.service.GrantedScopeProcessorsService;
import com.taldezo.iam.oauth2.domain.service.GrantedScopeProcessorsServiceImpl;
import com.taldezo.iam.oauth2.domain.service.OAuth2AccessTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectCodeFlowIdTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectHybridFlowIdTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;
import com.taldezo.iam.oauth2.domain.service.acr.OpenIdConnectIdTokenAcrSelection;
import com.taldezo.iam.oauth2.domain.service.codegrant.CodeFlowOpenIdConnectIdTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.codegrant.HybridFlowOpenIdConnectIdTokenDataGenerator;
import com.taldezo.iam.oauth2.domain.service.codegrant.HybridFlowOpenIdConnectIdTokenDataGeneratorImpl;
import com.taldezo.iam.oauth2.domain.service.codegrant.HybridFlowOpenIdConnectIdTokenLifetime;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCodeService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2OidcCodeGrantRedirectUriGenerator;
import com.taldezo.iam.oauth2.domain.service.codegrant.UserAgentSessionService;
import com.taldezo.iam.oauth2.domain.service.consent.OpenIdProviderUserAgentStateServiceImpl;
import com.taldezo.iam.oauth2.domain.service.persistence.CodeFlowOpenIdConnectIdTokenGeneratorImpl;
import com.taldezo.iam.oauth2.domain.service.persistence.CodeFlowOpenIdConnectIdTokenLifetime;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AccessTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AccessTokenGeneratorImpl;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AuthorizationCodeGenerator;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2RandomTokenGenerator;
import com.taldezo.iam.oauth2.infrastructure.factory.AccessTokenClaimServiceFactory;
import com.taldezo.iam.oauth2.infrastructure.idpropagation.DefaultFormPostPropagator;
import com.taldezo.iam.oauth2.infrastructure.idpropagation.FormPostPropagator;
import com.taldezo.iam.oauth2.infrastructure.service.OAuth2AuthorizationCodeServiceFactory;
import com.taldezo.iam.oauth2.infrastructure.service.OpenIdConnectCodeFlowIdTokenDistributedClaimProvider;
import com.taldezo.iam.oauth2.infrastructure.service.OpenIdConnectHybridFlowIdTokenDistributedClaimProvider;
import com.taldezo.iam.oauth2.infrastructure.service.OpenIdConnectIdTokenClaimsServiceImpl;
import com.taldezo.iam.oauth2.infrastructure.service.OpenIdConnectIdTokenClaimsServiceSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@ModuleForConfig(OAuth2IdentityPropagatorConfig.class)
public class OAuth2IdentityPropagatorModule extends PrivateModule { // NOSONAR

  // Exposed dependencies to send back the response and redirect
  @Provides
  @Exposed
  URIPropagation provideOAuth2UriPropagation(final Provider<HttpServletResponse> response) {
    // The response Provider is resolved while this object is being provided, so the returned
    // propagation writes to the response that was current at injection time.
    return HeaderURIPropagation.defaultHeaderURIPropagation(response.get());
  }

  @Provides
  @Exposed
  FormPostPropagator provideFormPostPropagator(final Provider<HttpServletResponse> response) {
    // As with URI propagation, the response is taken once here and captured by the form-post
    // propagator.
    return new DefaultFormPostPropagator(response.get());
  }

  @Provides
  @Exposed
  Optional<OAuth2AuthorizationCodeGrantConsentSessionAttribute> provideOAuth2AuthorizationCodeGrantConsentSessionAttribute(
      final FlowAttributeRepository attributeRepository) {
    // The Optional holds the consent attribute if the flow session stores one and is empty
    // otherwise, so consumers must handle a flow without a consent step.
    return attributeRepository.tryGetAttribute(OAuth2AuthorizationCodeGrantConsentSessionAttribute.class);
  }

  // OAuth2AuthorizationCodeService dependencies
  @Provides
  CodeFlowOpenIdConnectIdTokenLifetime provideCodeFlowOpenIdConnectIdTokenLifetime(
      final OAuth2AuthorizationServerConfigSpec spec) {
    // Fails with FailureException when no OpenID Connect code grant settings exist, so code-flow
    // ID token generation can only be provisioned for OIDC-configured servers.
    return new CodeFlowOpenIdConnectIdTokenLifetime(
        spec.getOidcCodeGrantSettings()
            .orElseThrow(() -> new FailureException("OpenID Connect Code Grant not configured"))
            .getIdTokenExpiresIn());
  }

  /**
   * Passes the spec's token data provider through as its own binding so generator implementations
   * can inject it directly.
   */
  @Provides
  TokenDataProvider provideTokenDataProvider(final OAuth2AuthorizationServerConfigSpec spec) {
    return spec.getTokenDataProvider();
  }

  /**
   * Exposes the spec's random token generator as an injectable binding for the code-grant
   * internals.
   */
  @Provides
  OAuth2RandomTokenGenerator provideRandomTokenGenerator(final OAuth2AuthorizationServerConfigSpec spec) {
    return spec.getRandomTokenGenerator();
  }

  @Provides
  HybridFlowOpenIdConnectIdTokenLifetime provideHybridFlowOpenIdConnectIdTokenLifetime(
      final OAuth2AuthorizationServerConfigSpec spec) {
    // Two nested optional lookups: a missing hybrid flow and a missing hybrid ID token section
    // raise FailureException with different messages, so the error shows which level is absent.
    return new HybridFlowOpenIdConnectIdTokenLifetime(spec.getOidcCodeGrantSettings()
        .flatMap(OpenIdConnectAuthorizationCodeGrantSettings::getHybridFlowSettings)
        .orElseThrow(() -> new FailureException("OpenID Connect Hybrid Flow not configured"))
        .getIdTokenSettings()
        .orElseThrow(() -> new FailureException("OpenID Connect Hybrid Flow ID Token not configured"))
        .tokenExpiresIn());
  }

  @Provides
  List<OAuth2GrantedScopeProcessor> provideGrantedScopeProcessors(final OAuth2AuthorizationServerConfigSpec spec) {
    // Flattens the nested collection of configured processor configs into one list of processors,
    // keeping their order; with nothing configured the result is an empty list.
    return spec.getGrantedScopeProcessors().stream()
        .flatMap(Collection::stream)
        .map(OAuth2TokenEndpointGrantedScopeProcessorConfig::processor)
        .collect(Collectors.toList());
  }

  /**
   * Assembles the code service exposed to the rest of the application; the Provider parameters
   * defer resolution, so bindings that throw for an unconfigured flow are only touched when the
   * service actually uses them.
   */
  @Provides
  @Exposed
  OAuth2AuthorizationCodeService provideOAuth2AuthorizationCodeService(
      final OAuth2AuthorizationServerConfigSpec configSpec,
      final OAuth2AuthorizationCodeGenerator codeGenerator,
      final OAuth2GrantsSessionService sessionService,
      final OAuth2OidcAuthorizationCodeGrantSettings codeGrantSettings,
      final OAuth2OidcCodeGrantRedirectUriGenerator redirectUriGenerator,
      final Provider<OpenIdProviderUserAgentStateService> sessionStateService,
      final Provider<CodeFlowOpenIdConnectIdTokenGenerator> codeFlowIdTokenGenerator,
      final Provider<HybridFlowOpenIdConnectIdTokenDataGenerator> hybridFlowIdTokenDataGenerator,
      final Provider<GrantedScopeProcessorsService> grantedScopeProcessorsService,
      final Provider<OAuth2AccessTokenClaimsService> codeFlowAccessTokenClaimsService,
      final Provider<OpenIdConnectCodeFlowIdTokenClaimsService> codeFlowIdTokenClaimsService,
      final Provider<HybridOAuth2AccessTokenClaimsService> hybridOAuth2AccessTokenClaimsService,
      final Provider<UserAgentSessionService> userAgentSessionService) {
    // The builder receives lambdas rather than resolved values for session state and hybrid access
    // tokens. Each call re-resolves the provider, and a hybrid FailureException surfaces only if a
    // hybrid request reaches that path.
    return OAuth2AuthorizationCodeService.builder()
        .authorizationServerId(configSpec.getOAuth2ASIdentifier())
        .clientLoader(configSpec.getClientLoader())
        .logger(configSpec.getIntegrationLogger(OAuth2AuthorizationCodeService.class))
        .authorizationCodeGenerator(codeGenerator)
        .sessionService(sessionService)
        .settings(codeGrantSettings)
        .codeGrantUriGenerator(redirectUriGenerator)
        .sessionStateService(() -> sessionStateService.get().state())
        .codeFlowIdTokenGenerator(codeFlowIdTokenGenerator)
        .hybridFlowIdTokenDataGenerator(hybridFlowIdTokenDataGenerator)
        .hybridFlowAccessTokenDataGenerator(
            () -> hybridFlowAccessTokenGenerator(configSpec, hybridOAuth2AccessTokenClaimsService.get()
                .oAuth2AccessTokenClaimsService()))
        .grantedScopeProcessorsService(grantedScopeProcessorsService)
        .usePersistedClaims(configSpec.isPersistClaimsInDatabase())
        .codeFlowIdTokenClaimsService(codeFlowIdTokenClaimsService)
        .codeFlowAccessTokenClaimsService(codeFlowAccessTokenClaimsService)
        .userAgentSessionService(userAgentSessionService)
        .build();
  }

  /**
   * Builds a fresh access-token generator each time the hybrid lambda runs. It uses the hybrid
   * access-token settings for both the token generator and the lifetime, and the shared spec for
   * the data provider and the token hash.
   */
  private static OAuth2AccessTokenGenerator hybridFlowAccessTokenGenerator(
      final OAuth2AuthorizationServerConfigSpec spec,
      final OAuth2AccessTokenClaimsService accessTokenClaimsService) {
    return OAuth2AccessTokenGeneratorImpl.builder()
        .tokenDataProvider(spec.getTokenDataProvider())
        .tokenGenerator(hybridFlowAccessTokenSettings(spec).tokenGenerator())
        .accessTokenExpiresIn(hybridFlowAccessTokenSettings(spec).tokenExpiresIn())
        .claimsService(accessTokenClaimsService)
        .passwordHash(spec.getTokenHash())
        .build();
  }

  /**
   * Called twice per generator build and re-reads the spec each time. It throws FailureException
   * if either the hybrid flow or its access-token section is missing.
   */
  private static OAuth2AccessTokenSettings hybridFlowAccessTokenSettings(final OAuth2AuthorizationServerConfigSpec spec) {
    return spec.getHybridFlowSettings()
        .orElseThrow(() -> new FailureException("OpenID Connect Hybrid Flow not configured"))
        .getAccessTokenSettings()
        .orElseThrow(() -> new FailureException("OpenID Connect Hybrid Flow Access Token not configured"));
  }

  /**
   * Named so that it can coexist with the hybrid-flow selection of the same type; it is empty when
   * OIDC code grant settings or their ACR config are absent.
   */
  @Provides
  @Named("codeFlowAcrSelection")
  Optional<OpenIdConnectIdTokenAcrSelection> provideCodeFlowAcrSelection(
      final OAuth2AuthorizationServerConfigSpec spec,
      final PluginConfigToLogic toLogic) {
    return spec.getOidcCodeGrantSettings()
        .flatMap(OpenIdConnectAuthorizationCodeGrantSettings::getAcrFlowConfig)
        .map(toLogic::getLogic);
  }

  /**
   * Walks code grant, hybrid flow, ID token settings and the ACR entry; an absence at any level
   * yields an empty Optional instead of an error.
   */
  @Provides
  @Named("hybridFlowAcrSelection")
  Optional<OpenIdConnectIdTokenAcrSelection> provideHybridFlowAcrSelection(
      final OAuth2AuthorizationServerConfigSpec spec,
      final PluginConfigToLogic toLogic) {
    return spec.getOidcCodeGrantSettings()
        .flatMap(OpenIdConnectAuthorizationCodeGrantSettings::getHybridFlowSettings)
        .flatMap(HybridFlowSettings::getIdTokenSettings)
        .flatMap(OpenIdConnectIdTokenSettings::acr)
        .map(toLogic::getLogic);
  }

  /**
   * Delegates to the shared factory so that code generation depends on both the grant settings and
   * the server-wide spec.
   */
  @Provides
  OAuth2AuthorizationCodeGenerator provideAuthorizationCodeGenerator(
      final OAuth2OidcAuthorizationCodeGrantSettings oAuth2OidcAuthorizationCodeGrantSettings,
      final OAuth2AuthorizationServerConfigSpec configSpec) {
    return OAuth2AuthorizationCodeServiceFactory.authorizationCodeGenerator(oAuth2OidcAuthorizationCodeGrantSettings,
        configSpec);
  }

  // Grant URI Generator including optional OpenID Connect User Session State
  @Provides
  OAuth2OidcCodeGrantRedirectUriGenerator provideCodeGrantUriGenerator(
      final OAuth2AuthorizationServerConfigSpec asConfigSpec,
      final OpenIdProviderUserAgentStateService sessionStateService) {
    // The logger is taken under the code service's class, so URI-generation messages appear with
    // the code service's integration logging.
    final ELogger integrationLogger = asConfigSpec.getIntegrationLogger(OAuth2AuthorizationCodeService.class);
    // When both are configured, plain OAuth 2.0 code grant settings win and the OIDC
    // session-state-aware generator is not used.
    if (asConfigSpec.getOAuth2CodeGrantSettings().isPresent()) {
      return OAuth2AuthorizationCodeServiceFactory.oauth2CodeGrantUriGenerator(asConfigSpec, integrationLogger);
    } else if (asConfigSpec.getOidcCodeGrantSettings().isPresent()) {
      // Unlike in the code service, session state is resolved eagerly here and fixed inside the
      // generator.
      return OAuth2AuthorizationCodeServiceFactory.oidcCodeGrantUriGenerator(asConfigSpec, sessionStateService.state(),
          integrationLogger);
    }
    // Reached only when neither grant type is configured; provisioning any consumer of this
    // generator then fails.
    throw new FailureException("Neither OAuth 2.0 nor OpenID Connect code grant is configured");
  }

  /**
   * Exposed as an Optional so callers can skip extra state propagation when OpenID Connect session
   * management is off.
   */
  @Provides
  @Exposed
  Optional<OAuth2AdditionalStatePropagator> provideOpenIdSessionManagementStatePropagator(
      final OAuth2AuthorizationServerConfigSpec configSpec,
      final Provider<OpenIdProviderUserAgentStateService> stateService,
      final HttpServletResponse response,
      final ContextPath contextPath) {
    // Empty unless session management settings exist. The state service stays a Provider so the
    // propagator can read state when it writes to the response, not at construction.
    return configSpec.getOpenIDConnectSessionManagement()
        .map(settings -> OpenIdSessionManagementStatePropagator.builder()
            .sessionManagementSettings(settings)
            .stateService(stateService)
            .response(response)
            .contextPath(contextPath)
            .build());
  }

  /**
   * An absent ID token section or distributed-claims entry is passed on as an empty Optional
   * rather than rejected.
   */
  @Provides
  OpenIdConnectCodeFlowIdTokenDistributedClaimProvider provideCodeFlowIdTokenDistributedClaims(
      final OAuth2AuthorizationServerConfigSpec config) {
    return new OpenIdConnectCodeFlowIdTokenDistributedClaimProvider(
        config.getIdTokenSettings().flatMap(OpenIdConnectIdTokenSettings::distributedClaims));
  }

  /**
   * Same wrapping as the code-flow provider, but read from the hybrid flow's own ID token
   * settings, so the two flows can list different distributed claims.
   */
  @Provides
  OpenIdConnectHybridFlowIdTokenDistributedClaimProvider provideHybridFlowIdTokenDistributedClaims(
      final OAuth2AuthorizationServerConfigSpec config) {
    return new OpenIdConnectHybridFlowIdTokenDistributedClaimProvider(
        config.getHybridFlowSettings()
            .flatMap(HybridFlowSettings::getIdTokenSettings)
            .flatMap(OpenIdConnectIdTokenSettings::distributedClaims));
  }

  /**
   * Exposes the spec's username transformer so the ID token claims and user-agent services can
   * receive it through Providers.
   */
  @Provides
  OAuth2UsernameTransformer provideOAuth2UsernameTransformer(final OAuth2AuthorizationServerConfigSpec spec) {
    return spec.getUsernameTransformer();
  }

  /**
   * Passes the configured user loader through as its own binding for the ID token claims services.
   */
  @Provides
  OAuth2UserLoader provideOAuth2UserLoader(final OAuth2AuthorizationServerConfigSpec spec) {
    return spec.getUserLoader();
  }

  /**
   * Wraps the hybrid claims service in a distinct type so Guice keys it apart from the code-flow
   * OAuth2AccessTokenClaimsService binding; two providers of the bare interface would conflict.
   */
  private record HybridOAuth2AccessTokenClaimsService(
      OAuth2AccessTokenClaimsService oAuth2AccessTokenClaimsService
  ) {

  }

  /**
   * Throws FailureException when no hybrid access-token settings exist. That is why the code
   * service reaches this binding only through a Provider inside a lambda.
   */
  @Provides
  HybridOAuth2AccessTokenClaimsService provideHybridOAuth2AccessTokenClaimsService(
      final PluginConfigToLogic configToLogic,
      final OAuth2AuthorizationServerConfigSpec spec) {
    // Custom-claim extractors come from the hybrid access-token settings, not the code-flow ones.
    final Optional<OAuth2AccessTokenSettings> accessTokenSettings =
        spec.getHybridFlowSettings().flatMap(HybridFlowSettings::getAccessTokenSettings);
    final List<UserClaimExtractor<?>> userClaimExtractors = accessTokenUserClaimExtractors(configToLogic,
        accessTokenSettings);
    // The static per-client extension uses the same static client settings as the code flow, so
    // per-client audience and claims apply to both flows.
    final OAuth2ClientAccessTokenExtensionProvider staticClientExtension = staticClientAccessTokenExtension(configToLogic,
        spec.getStaticClientSettingsProvider());
    // Re-reads the same optional chain as the one computed above. The extractors and client
    // extension are built before this check, so they are wasted work when it throws.
    return spec.getHybridFlowSettings()
        .flatMap(HybridFlowSettings::getAccessTokenSettings)
        .map(settings -> AccessTokenClaimServiceFactory.getClaimsService(
            settings,
            userClaimExtractors,
            staticClientExtension))
        .map(HybridOAuth2AccessTokenClaimsService::new)
        .orElseThrow(() -> new FailureException("No hybrid flow access token claim service available"));
  }

  /**
   * Code-flow access-token claims service; fails provisioning if the spec has no access-token
   * settings.
   */
  @Provides
  OAuth2AccessTokenClaimsService provideOAuth2AccessTokenClaimsService(
      final PluginConfigToLogic configToLogic,
      final OAuth2AuthorizationServerConfigSpec spec) {
    final Optional<OAuth2AccessTokenSettings> accessTokenSettings = spec.getAccessTokenSettings();
    final List<UserClaimExtractor<?>> userClaimExtractors = accessTokenUserClaimExtractors(configToLogic, accessTokenSettings);
    final OAuth2ClientAccessTokenExtensionProvider staticClientExtension = staticClientAccessTokenExtension(configToLogic,
        spec.getStaticClientSettingsProvider());
    // Combines the configured access-token settings with the custom-claim extractors and the
    // per-client extension into one claims service through the shared factory.
    return spec.getAccessTokenSettings()
        .map(settings -> AccessTokenClaimServiceFactory.getClaimsService(
            settings,
            userClaimExtractors,
            staticClientExtension))
        .orElseThrow(() -> new FailureException("No authorization code grant access token claim service available"));
  }

  /**
   * Returns an empty list when access-token settings are absent or carry no JWT format settings,
   * so opaque-format tokens get no custom-claim extractors.
   */
  private static List<UserClaimExtractor<?>> accessTokenUserClaimExtractors(
      final PluginConfigToLogic configToLogic,
      final Optional<OAuth2AccessTokenSettings> accessTokenSettings) {

    // Custom claims exist only under the JWT format settings; the chain maps each configured claim
    // through the plugin resolver.
    return accessTokenSettings.flatMap(OAuth2AccessTokenSettings::settings)
        .map(JwtAccessTokenFormatSettings::customClaims)
        .map(customClaimConfigs -> userClaimExtractors(configToLogic, customClaimConfigs))
        .orElseGet(Collections::emptyList);
  }

  /**
   * Returns a lookup function rather than a fixed value: each call looks up the client ID in the
   * static settings and rebuilds its claim extractors. Unknown clients get an empty Optional.
   */
  private OAuth2ClientAccessTokenExtensionProvider staticClientAccessTokenExtension(
      final PluginConfigToLogic configToLogic,
      final OAuth2StaticClientSettingsProvider staticClientSettingsProvider) {
    // The extension carries the client's audience, distributed claims and custom-claim extractors
    // for access tokens.
    return clientId -> staticClientSettingsProvider.clientSettings(clientId)
        .map(settings -> new OAuth2ClientAccessTokenExtension(
            settings.accessTokenAudience(),
            settings.accessTokenDistributedClaims(),
            userClaimExtractors(configToLogic, settings.accessTokenCustomClaimConfigs())
        ));
  }

  /**
   * ID-token counterpart of the static client extension; the spec's static settings provider is
   * fetched on every lookup, and clients without static settings produce an empty Optional.
   */
  @Provides
  OAuth2ClientIdTokenExtensionProvider staticClientIdTokenExtension(
      final PluginConfigToLogic configToLogic,
      final OAuth2AuthorizationServerConfigSpec spec) {
    // Only distributed claims and custom claims are carried here; unlike the access-token
    // extension there is no audience.
    return clientId -> spec.getStaticClientSettingsProvider()
        .clientSettings(clientId)
        .map(settings -> new OAuth2ClientIdTokenExtension(
            settings.idTokenDistributedClaims(),
            userClaimExtractors(configToLogic, settings.idTokenCustomClaims())
        ));
  }


  /**
   * Code-flow ID token claims service; it honours the server-wide claims-persistence flag, unlike
   * the hybrid variant.
   */
  @Provides
  OpenIdConnectCodeFlowIdTokenClaimsService provideCodeFlowOpenIdConnectIdTokenClaimsService(
      PluginConfigToLogic configToLogic,
      final OAuth2AuthorizationServerConfigSpec configSpec,
      final OpenIdConnectCodeFlowIdTokenDistributedClaimProvider distributedClaimProvider,
      final Provider<OAuth2UsernameTransformer> usernameTransformer,
      final Provider<OAuth2UserLoader> userLoader,
      final Provider<OAuth2GrantsSessionService> sessionService,
      final OAuth2ClientIdTokenExtensionProvider idTokenExtensionProvider) {

    // Read once at provisioning, so later changes to the spec do not affect an already built
    // service.
    final OpenIdConnectIdTokenClaimsServiceSettings settings =
        new OpenIdConnectIdTokenClaimsServiceSettings(configSpec.isPersistClaimsInDatabase());
    // Extractors are resolved once here. Without an ID token section the list is empty and only
    // the standard claims remain.
    List<UserClaimExtractor<?>> userClaimExtractors = configSpec.getIdTokenSettings()
        .map(OpenIdConnectIdTokenSettings::customClaimConfigs)
        .map(customClaimConfigs -> userClaimExtractors(configToLogic, customClaimConfigs))
        .orElseGet(Collections::emptyList);
    // Fixed values are wrapped in suppliers to fit the constructor. A new
    // IdTokenUserClaimExtractor is built from the same list on each supplier call, while
    // user-related collaborators stay lazy Providers.
    return new OpenIdConnectIdTokenClaimsServiceImpl(
        () -> new IdTokenUserClaimExtractor(userClaimExtractors),
        () -> distributedClaimProvider,
        usernameTransformer,
        userLoader,
        sessionService,
        () -> settings,
        () -> idTokenExtensionProvider
    );
  }

  /**
   * Hybrid-flow ID token claims service, built the same way as the code-flow one but from
   * hybrid-specific custom and distributed claims.
   */
  @Provides
  OpenIdConnectHybridFlowIdTokenClaimsService provideHybridFlowOpenIdConnectIdTokenClaimsService(
      PluginConfigToLogic configToLogic,
      final OAuth2AuthorizationServerConfigSpec configSpec,
      final OpenIdConnectHybridFlowIdTokenDistributedClaimProvider distributedClaimProvider,
      final Provider<OAuth2UsernameTransformer> usernameTransformer,
      final Provider<OAuth2UserLoader> userLoader,
      final Provider<OAuth2GrantsSessionService> sessionService,
      final OAuth2ClientIdTokenExtensionProvider idTokenExtensionProvider) {

    // Claims persistence is always disabled for hybrid flow ID tokens
    final OpenIdConnectIdTokenClaimsServiceSettings settings = new OpenIdConnectIdTokenClaimsServiceSettings(false);
    // An absence at any level of hybrid flow, ID token settings or custom claims leaves the list
    // empty instead of failing.
    List<UserClaimExtractor<?>> userClaimExtractors =
        configSpec.getHybridFlowSettings()
            .flatMap(HybridFlowSettings::getIdTokenSettings)
            .map(OpenIdConnectIdTokenSettings::customClaimConfigs)
            .map(customClaimConfigs -> userClaimExtractors(configToLogic, customClaimConfigs))
            .orElseGet(Collections::emptyList);
    // Shares the session service, username transformer, user loader and per-client ID token
    // extension with the code flow; only the extractors, the distributed claims and the
    // persistence flag differ.
    return new OpenIdConnectIdTokenClaimsServiceImpl(
        () -> new IdTokenUserClaimExtractor(userClaimExtractors),
        () -> distributedClaimProvider,
        usernameTransformer,
        userLoader,
        sessionService,
        () -> settings,
        () -> idTokenExtensionProvider
    );
  }

  /**
   * Every argument is a Provider, so the user session and store are resolved when the service
   * needs them, not when it is created.
   */
  @Provides
  UserAgentSessionService provideUserAgentSessionService(Provider<UserSession> userSession,
      Provider<OAuth2UsernameTransformer> usernameTransformer,
      Provider<UserStore> userStore) {
    // Hands all three Providers to the service unchanged, so the user session, username
    // transformer and user store are looked up only on use.
    return new UserAgentSessionService(userSession, usernameTransformer, userStore);
  }

  /**
   * Maps each custom claim config through the plugin resolver in order. Duplicates are kept, and
   * an empty config list yields an empty list.
   */
  private static List<UserClaimExtractor<?>> userClaimExtractors(
      final PluginConfigToLogic configToLogic,
      final List<CustomClaimConfig> customClaimConfigs) {

    // toList returns an unmodifiable list, so callers cannot add extractors to it.
    return customClaimConfigs.stream()
        .map(configToLogic::<UserClaimExtractor<?>>getLogic)
        .toList();
  }

  /**
   * Binds the interfaces injected by the provider methods above to their implementations; none is
   * exposed, so they are visible only within this module.
   */
  @Override
  protected void configure() {
    // These bindings back the Provider parameters of the code service, so the implementations are
    // created only when those Providers are resolved.
    bind(HybridFlowOpenIdConnectIdTokenDataGenerator.class).to(HybridFlowOpenIdConnectIdTokenDataGeneratorImpl.class);
    bind(CodeFlowOpenIdConnectIdTokenGenerator.class).to(CodeFlowOpenIdConnectIdTokenGeneratorImpl.class);
    bind(OpenIdProviderUserAgentStateService.class).to(OpenIdProviderUserAgentStateServiceImpl.class);
    bind(GrantedScopeProcessorsService.class).to(GrantedScopeProcessorsServiceImpl.class);
    bind(OAuth2GrantsSessionService.class).to(OAuth2GrantsSessionServiceImpl.class);
  }
}
