/*
 * Wires the OAuth 2.0 and OpenID Connect token endpoint as a Guice private module. Its provider
 * methods turn OAuth2AuthorizationServerConfigSpec and OAuth2GrantSettings into parser settings,
 * claim extractors, code grant token managers, client authentication, token binding, and the
 * client credentials and token exchange pieces. configure() binds the remaining interfaces to
 * their implementations. Outside this module only the integration logger factory, the
 * request-scoped token endpoint service and the client authentication parser and service are
 * visible. Grant-specific providers throw ServiceConfigurationException when their grant is not
 * configured, and because these provider methods are unscoped, Guice reports that failure only
 * when something asks for the binding.
 */
package com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.login.app.infrastructure.oauth2.token.OAuth2TokenEndpointServiceImpl;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.clientcredentialsgrant.OAuth2V3ClientCredentialsGrantRequestHandler;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.clientcredentialsgrant.OAuth2V3ClientCredentialsGrantRequestHandlerImpl;
import com.taldezo.iam.login.rest.infrastructure.service.OAuth2IntegrationLoggerFactoryImpl;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimExtractorSettings;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientCredentialsGrantConfig;
import com.taldezo.iam.oauth2.application.configuration.token.OAuth2TokenEndpointGrantedScopeProcessorConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2TokenExchangeGrantConfig;
import com.taldezo.iam.oauth2.application.service.OAuth2GrantsSessionServiceImpl;
import com.taldezo.iam.oauth2.application.service.authentication.DefaultOAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.application.service.token.OAuth2TokenEndpointService;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2GrantSettings;
import com.taldezo.iam.oauth2.domain.model.claims.AccessTokenUserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;
import com.taldezo.iam.oauth2.domain.model.claims.IdTokenUserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.clientcredentialsgrant.DefaultOAuth2ClientCredentialsGrantTokenFactory;
import com.taldezo.iam.oauth2.domain.model.clientcredentialsgrant.OAuth2ClientCredentialsGrantTokenFactory;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIDConnectCodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.settings.JwtAccessTokenFormatSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2AccessTokenSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectIdTokenSettings;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtension;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtensionProvider;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientCertificateBindingConfirmationMethod;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientIdTokenExtension;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientIdTokenExtensionProvider;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDTokenSigner;
import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2GrantedScopeProcessor;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.OAuth2TokenExchangeRule;
import com.taldezo.iam.oauth2.domain.service.GrantedScopeProcessorsService;
import com.taldezo.iam.oauth2.domain.service.GrantedScopeProcessorsServiceImpl;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectCodeFlowIdTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2CodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIDConnectCodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicy;
import com.taldezo.iam.oauth2.domain.service.settings.OAuth2SettingsExtractor;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2ClientCertificateTokenBinder;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenBinder;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2V3TokenExchangeGrantRequestHandler;
import com.taldezo.iam.oauth2.domain.service.token.OpenIdConnectSignedIdTokenFactory;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.OAuth2TokenExchangeTokenIssuingService;
import com.taldezo.iam.oauth2.infrastructure.service.OpenIdConnectCodeFlowIdTokenDistributedClaimProvider;
import com.taldezo.iam.oauth2.infrastructure.service.OpenIdConnectIdTokenClaimsServiceImpl;
import com.taldezo.iam.oauth2.infrastructure.service.OpenIdConnectIdTokenClaimsServiceSettings;
import com.taldezo.iam.oauth2.infrastructure.service.OpenIdConnectIdTokenDistributedClaimProvider;
import com.taldezo.iam.oauth2.infrastructure.service.OpenIdConnectSignedIdTokenFactoryImpl;
import com.taldezo.iam.oauth2.infrastructure.service.OpenIdConnectSignedIdTokenFactorySettings;
import com.taldezo.iam.oauth2.infrastructure.service.ScopePolicyFactory;
import com.taldezo.iam.oauth2.infrastructure.service.tokenexchange.OAuth2TokenExchangeTokenIssuingServiceImpl;
import com.taldezo.iam.oauth2.infrastructure.service.tokenexchange.OAuth2V3TokenExchangeGrantRequestHandlerImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class OAuth2TokenEndpointModule extends PrivateModule {

    /**
     * This method is unscoped, so Guice runs it and repeats the presence check each time the
     * parser settings are injected.
     */
    @Provides
    OAuth2CodeGrantRequestParserSettings provideOAuth2CodeGrantRequestParserSettings(OAuth2GrantSettings grantSettings) {
        // Fails unless a code grant is configured and it carries OAuth 2.0 request parser
        // settings.
        return ServiceConfigurationException.checkPresent(
                grantSettings.codeGrantSettings().flatMap(OAuth2CodeGrantSettings::oauthRequestParserSettings),
                "OAuth 2.0 Authorization Code Grant not configured"
        );
    }

    /**
     * provideOpenIdConnectSignedIdTokenFactorySettings reaches these settings through a Provider,
     * so the absence of an OIDC code grant also surfaces there.
     */
    @Provides
    OpenIDConnectCodeGrantRequestParserSettings provideOpenIDConnectCodeGrantRequestParserSettings(
            OAuth2GrantSettings grantSettings
    ) {
        // Fails unless a code grant is configured and it carries OIDC request parser settings.
        return ServiceConfigurationException.checkPresent(
                grantSettings.codeGrantSettings().flatMap(OAuth2CodeGrantSettings::oidcRequestParserSettings),
                "OIDC Authorization Code Grant not configured"
        );
    }

    /**
     * This check uses the same failure message as the OIDC parser settings and the OIDC token
     * manager checks, so the message alone does not show which of them failed.
     */
    @Provides
    OpenIDConnectIDTokenSigner provideOpenIDConnectIDTokenSigner(OAuth2AuthorizationServerConfigSpec config) {
        // Unlike the claim extractors below, the signer requires ID token settings and fails
        // without them.
        return ServiceConfigurationException.checkPresent(
                config.getIdTokenSettings().map(OpenIdConnectIdTokenSettings::signer),
                "OIDC Authorization Code Grant not configured"
        );
    }

    @Provides
    OAuth2UsernameTransformer provideOAuth2UsernameTransformer(OAuth2AuthorizationServerConfigSpec configSpec) {
        // This is the same transformer that customClaimExtractorSettings hands to every custom
        // claim extractor built in this module.
        return configSpec.getUsernameTransformer();
    }

    /**
     * Both code grant token managers receive this provider. For a known client it rebuilds that
     * client's access token claim extractors, and a fresh CustomClaimExtractorSettings, on every
     * call, so nothing is cached between lookups.
     */
    @Provides
    OAuth2ClientAccessTokenExtensionProvider provideClientAccessTokenExtensionProvider(
            OAuth2AuthorizationServerConfigSpec config
    ) {
        // The lookup runs each time the returned provider is called. A client without static
        // settings yields an empty Optional, not an error.
        return clientId -> config.getStaticClientSettingsProvider()
                .clientSettings(clientId)
                .map(settings -> new OAuth2ClientAccessTokenExtension(
                        settings.accessTokenAudience(),
                        settings.accessTokenDistributedClaims(),
                        userClaimExtractors(
                                settings.accessTokenCustomClaimConfigs(),
                                customClaimExtractorSettings(config)
                        )
                ));
    }

    @Provides
    OAuth2ClientIdTokenExtensionProvider provideIdTokenExtensionProvider(OAuth2AuthorizationServerConfigSpec config) {
        // This is the ID token counterpart of the access token extension provider: it carries no
        // audience and reads the client's ID token custom claims instead. An unknown client again
        // yields an empty Optional.
        return clientId -> config.getStaticClientSettingsProvider()
                .clientSettings(clientId)
                .map(settings -> new OAuth2ClientIdTokenExtension(
                        settings.idTokenDistributedClaims(),
                        userClaimExtractors(settings.idTokenCustomClaims(), customClaimExtractorSettings(config))
                ));
    }

    /**
     * Shares the access token claim extractors and the per-client extension provider with the OIDC
     * code grant manager below.
     */
    @Provides
    OAuth2CodeGrantTokenManager provideOAuth2CodeGrantTokenManager(
            OAuth2AuthorizationServerConfigSpec config,
            AccessTokenUserClaimExtractor userClaimExtractor,
            OAuth2ClientAccessTokenExtensionProvider staticClientAccessTokenExtensionProvider
    ) {
        // The configuration returns empty unless a code grant is configured.
        return ServiceConfigurationException.checkPresent(config.getOAuth2CodeGrantTokenManager(
                        userClaimExtractor.userClaimExtractors(),
                        staticClientAccessTokenExtensionProvider
                ),
                "Either OIDC Authorization Code Grant or OAuth 2.0 Code Grant not configured");
    }

    /**
     * These server-wide ID token extractors come only from the ID token settings. Per-client
     * additions arrive separately through the ID token extension provider.
     */
    @Provides
    IdTokenUserClaimExtractor provideAsIdTokenUserClaimExtractors(OAuth2AuthorizationServerConfigSpec config) {
        // Without ID token settings the extractor gets an empty list instead of failing.
        List<CustomClaimConfig> customClaimConfigs = config.getIdTokenSettings()
                .map(OpenIdConnectIdTokenSettings::customClaimConfigs)
                .orElseGet(Collections::emptyList);

        return new IdTokenUserClaimExtractor(userClaimExtractors(customClaimConfigs,
                customClaimExtractorSettings(config)));
    }

    /**
     * This result is passed to both code grant token managers, which unwrap it with
     * userClaimExtractors() before handing it to the configuration.
     */
    @Provides
    AccessTokenUserClaimExtractor provideAsAccessTokenUserClaimExtractors(OAuth2AuthorizationServerConfigSpec config) {
        // Empty when access token settings are absent or carry no JWT format settings, so no
        // custom claims are added.
        List<CustomClaimConfig> customClaimConfigs = config.getAccessTokenSettings()
                .flatMap(OAuth2AccessTokenSettings::settings)
                .map(JwtAccessTokenFormatSettings::customClaims)
                .orElseGet(Collections::emptyList);

        return new AccessTokenUserClaimExtractor(userClaimExtractors(customClaimConfigs,
                customClaimExtractorSettings(config)));
    }

    /**
     * One extractor per config, in config order. All of them share the same username and role
     * transformers.
     */
    private List<UserClaimExtractor<?>> userClaimExtractors(List<CustomClaimConfig> customClaimConfigs,
                                                            CustomClaimExtractorSettings settings) {
        // Each config builds its own extractor through logic(settings). Stream.toList returns an
        // unmodifiable list, so two configs give a fixed two-element list and no configs give an
        // empty one.
        return customClaimConfigs.stream()
                .<UserClaimExtractor<?>>map(customClaimConfig -> customClaimConfig.logic(settings))
                .toList();
    }

    @Provides
    OAuth2UserLoader provideOAuth2UserLoader(OAuth2AuthorizationServerConfigSpec config) {
        // The configuration spec supplies the user loader directly, with no presence check.
        return config.getUserLoader();
    }

    /**
     * This takes the same claim extractors and extension provider as the OAuth 2.0 code grant
     * manager. It fails on its own message when the configuration returns empty for the OIDC code
     * grant.
     */
    @Provides
    OpenIDConnectCodeGrantTokenManager provideOpenIDConnectCodeGrantTokenManager(
            OAuth2AuthorizationServerConfigSpec config,
            AccessTokenUserClaimExtractor userClaimExtractor,
            OAuth2ClientAccessTokenExtensionProvider staticClientAccessTokenExtensionProvider
    ) {
        return ServiceConfigurationException.checkPresent(config.getOidcCodeGrantTokenManager(
                        userClaimExtractor.userClaimExtractors(), staticClientAccessTokenExtensionProvider),
                "OIDC Authorization Code Grant not configured");
    }

    /**
     * The only value copied into the factory settings is the claim issuer, read from the OIDC
     * request handler settings inside the parser settings.
     */
    @Provides
    OpenIdConnectSignedIdTokenFactorySettings provideOpenIdConnectSignedIdTokenFactorySettings(
            Provider<OpenIDConnectCodeGrantRequestParserSettings> openIDConnectCodeGrantRequestParserSettings
    ) {
        // get() is called unconditionally. Without an OIDC code grant, this fails with the parser
        // settings message.
        return new OpenIdConnectSignedIdTokenFactorySettings(openIDConnectCodeGrantRequestParserSettings.get()
                .oidcRequestHandlerSettings().claimIssuer());
    }

    @Provides
    OpenIdConnectIdTokenDistributedClaimProvider provideOpenIdConnectIdTokenDistributedClaimProvider(
            OAuth2AuthorizationServerConfigSpec config) {
        // ID token settings are mandatory here, but the returned value is itself an Optional, so
        // distributed claims may still be absent.
        Optional<DistributedClaims> customClaimProviders =
                ServiceConfigurationException.checkPresent(config.getIdTokenSettings()
                        .map(OpenIdConnectIdTokenSettings::distributedClaims), "OIDC Authorization Code Grant not configured");
        
        // A present Optional is wrapped in the code flow implementation even when it is empty
        // inside, so a configured ID token without distributed claims still gets a provider.
        return new OpenIdConnectCodeFlowIdTokenDistributedClaimProvider(customClaimProviders);
    }

    @Provides
    OpenIdConnectIdTokenClaimsServiceSettings provideOpenIdConnectIdTokenClaimsServiceSettings(
            OAuth2AuthorizationServerConfigSpec config) {
        // The settings carry only the configuration flag that says whether ID token claims are
        // persisted in the database.
        return new OpenIdConnectIdTokenClaimsServiceSettings(config.isPersistClaimsInDatabase());
    }

    /**
     * The client authentication config is looked up for this authorization server id. Because this
     * provider is unscoped, the parser binding and the service binding each trigger their own
     * lookup and cast.
     */
    @Provides
    OAuth2ClientAuthentication<OAuth2ClientAuthenticationPayload> provideOAuth2ClientAuthentication(
            AuthorizationServerId authorizationServerId, PluginConfigToLogic pluginToLogic,
            OAuth2SettingsExtractor settingsExtractor) {
        // The plugin logic comes back untyped and is cast to the payload type that the parser and
        // service bindings below expect.
        return (OAuth2ClientAuthentication<OAuth2ClientAuthenticationPayload>) pluginToLogic.getLogic(
                settingsExtractor.extractClientAuthenticationConfig(authorizationServerId));
    }

    /**
     * The parser and the verifier-based service below come from the same kind of plugin object, so
     * both follow the configured client authentication method.
     */
    @Provides
    @Exposed
    OAuth2ClientAuthenticationParser<OAuth2ClientAuthenticationPayload> provideOAuth2ClientAuthenticationParser(
            OAuth2ClientAuthentication<OAuth2ClientAuthenticationPayload> clientAuthentication) {
        return clientAuthentication.authenticationParser();
    }

    @Provides
    @Exposed
    OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload> provideOAuth2ClientAuthenticationService(
            OAuth2ClientAuthentication<OAuth2ClientAuthenticationPayload> clientAuthentication,
            OAuth2ReportingService reportingService) {
        // The service gets only the verifier and the list of supported methods from the plugin,
        // plus the reporting service for outcomes.
        return new DefaultOAuth2ClientAuthenticationService(clientAuthentication.verifier(),
                clientAuthentication.supportedAuthenticationMethods(), reportingService);
    }

    /**
     * The client credentials token factory takes this binder, and its choice depends only on the
     * configuration's bindAccessTokens flag.
     */
    @Provides
    OAuth2TokenBinder provideOAuth2TokenBinder(OAuth2AuthorizationServerConfigSpec configSpec) {
        // Binding uses a SHA-256 confirmation of the client certificate.
        if (configSpec.isBindAccessTokens()) {
            // The binder's integration logger comes from the configuration spec, keyed by the
            // binder class.
            return OAuth2ClientCertificateTokenBinder.builder()
                    .confirmationMethod(OAuth2ClientCertificateBindingConfirmationMethod.SHA_256)
                    .logger(configSpec.getIntegrationLogger(OAuth2ClientCertificateTokenBinder.class))
                    .build();
        }
        // Binding disabled: every authentication yields an empty Optional, so tokens carry no
        // confirmation.
        return authentication -> Optional.empty();
    }

    @Provides
    OAuth2ClientCredentialsGrantConfig provideOAuth2ClientCredentialsGrantConfig(
            OAuth2AuthorizationServerConfigSpec configSpec
    ) {
        // Fails unless the client credentials grant is configured. Every binding that depends on
        // this config shares that requirement.
        return configSpec.getOAuth2ClientCredentialsGrantConfig()
                .orElseThrow(() -> new ServiceConfigurationException(
                        "OAuth 2.0 Client Credentials Grant not configured"
                ));
    }

    /**
     * An empty processor list in the configuration yields an empty list here rather than an error.
     * Collectors.toList is used, so callers should not rely on the result being unmodifiable.
     */
    @Provides
    List<OAuth2GrantedScopeProcessor> provideGrantedScopeProcessors(
            OAuth2ClientCredentialsGrantConfig clientCredentialsGrantConfig
    ) {
        // Processors keep the order given in the configuration.
        return clientCredentialsGrantConfig.getGrantedScopeProcessors()
                .stream()
                .map(OAuth2TokenEndpointGrantedScopeProcessorConfig::processor)
                .collect(Collectors.toList());
    }

    /**
     * Every input except the token representation is derived in this module, so a missing client
     * credentials grant makes this factory fail before any of its builder calls run.
     */
    @Provides
    OAuth2ClientCredentialsGrantTokenFactory provideOAuth2ClientCredentialsGrantTokenFactory(
            OAuth2AuthorizationServerConfigSpec configSpec,
            OAuth2TokenRepresentation tokenRepresentation,
            OAuth2TokenBinder tokenBinder,
            OAuth2ClientCredentialsGrantConfig clientCredentialsGrantConfig,
            GrantedScopeProcessorsService grantedScopeProcessorsService
    ) {

        // The signer comes from the client credentials grant, not from the ID token settings.
        JwtSigner signer = clientCredentialsGrantConfig.getSignature().getSigner();

        // The configured validity is read as seconds, so a value of 3600 gives a one-hour access
        // token lifetime. The issuer and audience also come from the client credentials grant
        // config.
        return DefaultOAuth2ClientCredentialsGrantTokenFactory.builder()
                .accessTokenLifeTime(Duration.ofSeconds(clientCredentialsGrantConfig.getAccessTokenValidity()))
                .logger(configSpec.getIntegrationLogger(DefaultOAuth2ClientCredentialsGrantTokenFactory.class))
                .tokenRepresentation(tokenRepresentation)
                .grantedScopeProcessorsService(grantedScopeProcessorsService)
                .signer(signer)
                .issuer(clientCredentialsGrantConfig.getIssuer())
                .audience(clientCredentialsGrantConfig.getAudience())
                .tokenBinder(tokenBinder)
                .build();
    }

    @Provides
    OAuth2TokenExchangeGrantConfig provideOAuth2TokenExchangeGrantConfig(
            OAuth2AuthorizationServerConfigSpec config
    ) {
        // Fails unless the token exchange grant is configured. The rule list below depends on
        // this.
        return ServiceConfigurationException.checkPresent(config.getTokenExchangeGrantConfig(),
                "OAuth 2.0 Token Exchange Grant not configured");
    }

    /**
     * The explicit type argument makes getLogic return OAuth2TokenExchangeRule for each rule
     * config. Stream.toList keeps the list unmodifiable, and an empty rule config gives an empty
     * list.
     */
    @Provides
    List<OAuth2TokenExchangeRule> provideOAuth2TokenExchangeRuleList(
            PluginConfigToLogic pluginToLogic,
            OAuth2TokenExchangeGrantConfig config
    ) {
        // Each rule configuration becomes its logic object, in configuration order.
        return config.getTokenExchangeRules()
                .stream()
                .map(pluginToLogic::<OAuth2TokenExchangeRule>getLogic)
                .toList();
    }

    @Override
    protected void configure() {
        // The signed ID token factory implementation is resolved inside this module, where the
        // OIDC factory settings and ID token signer providers are available.
        bind(OpenIdConnectSignedIdTokenFactory.class).to(OpenIdConnectSignedIdTokenFactoryImpl.class);
        bind(IntegrationLoggerFactory.class).to(OAuth2IntegrationLoggerFactoryImpl.class);
        // Exposed so other modules can create integration loggers.
        expose(IntegrationLoggerFactory.class);

        // The token exchange and client credentials handlers below stay private to this module.
        // Other modules reach them only through the exposed token endpoint service.
        bind(OAuth2TokenExchangeTokenIssuingService.class).to(OAuth2TokenExchangeTokenIssuingServiceImpl.class);
        bind(OAuth2V3ClientCredentialsGrantRequestHandler.class).to(OAuth2V3ClientCredentialsGrantRequestHandlerImpl.class);
        bind(OAuth2V3TokenExchangeGrantRequestHandler.class).to(OAuth2V3TokenExchangeGrantRequestHandlerImpl.class);
        // A new instance per HTTP request, so it can only be resolved while a servlet request
        // scope is active. It is the only handler-level binding exposed.
        bind(OAuth2TokenEndpointService.class).to(OAuth2TokenEndpointServiceImpl.class).in(RequestScoped.class);
        expose(OAuth2TokenEndpointService.class);
        // The granted scope processors service implementation is bound here and then injected into
        // the client credentials token factory.
        bind(GrantedScopeProcessorsService.class).to(GrantedScopeProcessorsServiceImpl.class);
        // The ID token claims service and the grants session service are internal bindings that
        // are never exposed.
        bind(OpenIdConnectCodeFlowIdTokenClaimsService.class).to(OpenIdConnectIdTokenClaimsServiceImpl.class);
        bind(OAuth2GrantsSessionService.class).to(OAuth2GrantsSessionServiceImpl.class);
    }

    @Provides
    @Named("CLIENT_CREDENTIALS_GRANT_SCOPE_POLICY")
    ScopePolicy provideClientCredentialsGrantScopePolicy(OAuth2AuthorizationServerConfigSpec configSpec) {
        // Reads the config directly rather than through the provider above, but fails with the
        // same message when the grant is absent.
        OAuth2ClientCredentialsGrantConfig clientCredentialsGrantConfig = configSpec
                .getOAuth2ClientCredentialsGrantConfig()
                .orElseThrow(() -> new ServiceConfigurationException(
                        "OAuth 2.0 Client Credentials Grant not configured"
                ));
        // ScopePolicyFactory maps the configured scope policy value to the ScopePolicy instance
        // used for client credentials requests.
        return ScopePolicyFactory.getScopePolicy(clientCredentialsGrantConfig.getScopePolicy());
    }

    /**
     * Both extension providers and both claim extractor providers call this, so each extractor
     * list they build gets its own settings instance.
     */
    private static CustomClaimExtractorSettings customClaimExtractorSettings(
            OAuth2AuthorizationServerConfigSpec config) {
        // Built anew on each call from the server's username and role transformers.
        return new CustomClaimExtractorSettings(
                config.getUsernameTransformer(),
                config.getRoleTransformationProvider()
        );
    }
}
