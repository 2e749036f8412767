/*
 * Builds the OAuth2/OpenID Connect server metadata advertised by the discovery and metadata
 * endpoints from the authorization server configuration. Each public entry point returns empty
 * when its endpoint is not configured. Otherwise it goes through newOAuth2MetadataSettings, which
 * starts a builder with the issuer and validation mode and then passes that one builder to helpers
 * that fill in grant and endpoint settings. The OIDC part works out ACR values, ID token signing
 * algorithms, claims, claim types and hybrid response types from the OIDC grant config and the
 * optional userinfo config. The factory holds no state of its own.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.settings;

import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2GrantsAndEndpointsConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2OidcAuthorizationCodeGrantConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIDConnectUserInfoEndpointConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIdConnectAuthorizationCodeGrantConfig;
import com.taldezo.iam.login.application.configuration.oauth2.OpenIdConnectAcrToApplicationIdConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.api.application.configuration.openid.claims.OpenIDConnectStandardClaimConfig;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectAcrClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectAcrMappingClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectFlowConditionToAcrMappingConfig;
import com.taldezo.iam.oauth2.application.configuration.introspection.TokenIntrospectionSettings;
import com.taldezo.iam.oauth2.application.configuration.openid.OpenIdConnectDiscoveryEndpointConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.OpenIdConnectIdTokenConfig;
import com.taldezo.iam.oauth2.application.service.revocation.OAuth2TokenRevocationSettings;
import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.OAuth2IssuerValidationMode;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.claims.ClaimType;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataSettings;
import com.taldezo.iam.oauth2.domain.model.metadata.UILocale;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class OAuth2AsCentricMetadataSettingsFactory {

	private OAuth2AsCentricMetadataSettingsFactory() {
	}

	/**
	 * Returns empty when no discovery endpoint is configured. Otherwise it builds the settings,
	 * throwing IllegalStateException if no issuer is set.
	 */
	public static Optional<OAuth2MetadataSettings> metadataSettingsForDiscoveryEndpoint(OAuth2ASConfig asConfig, OAuth2ReportingService reportingService, List<UILocale> locales, List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
		return asConfig.getDiscoveryEndpointConfig().map(config -> initOpenIDConnectDiscoverySettings(asConfig, config, reportingService, locales, supportedAuthenticationMethods));
	}

	private static OAuth2MetadataSettings initOpenIDConnectDiscoverySettings(OAuth2ASConfig asConfig, OpenIdConnectDiscoveryEndpointConfig discoveryConfig, OAuth2ReportingService reportingService, List<UILocale> locales, List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
		return newOAuth2MetadataSettings(asConfig, issuerFromAsConfig(asConfig), discoveryConfig.getIssuerValidationMode(), reportingService, locales, supportedAuthenticationMethods).build();
	}

	/**
	 * Follows the same path as the discovery variant but is keyed on the metadata endpoint config.
	 * That config supplies the issuer validation mode, so the two outputs differ only in that
	 * mode.
	 */
	public static Optional<OAuth2MetadataSettings> metadataSettingsForMetadataEndpoint(OAuth2ASConfig asConfig, OAuth2ReportingService reportingService, List<UILocale> locales, List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
		return asConfig.getMetadataEndpointConfig().map(config -> newOAuth2MetadataSettings(asConfig, issuerFromAsConfig(asConfig), config.getIssuerValidationMode(), reportingService, locales, supportedAuthenticationMethods).build());
	}

	/**
	 * An issuer is required once either endpoint is enabled. A missing issuer fails here instead
	 * of producing metadata without one.
	 */
	private static Issuer issuerFromAsConfig(OAuth2ASConfig asConfig) {
		return asConfig.getIssuerId().orElseThrow(() ->  new IllegalStateException("Issuer must be configured for metadata/discovery endpoint."));
	}

	/**
	 * Returns the builder unbuilt, so callers must call build(). The steps only add to the
	 * builder: grants first, then endpoints, locales and the back-channel logout flag.
	 */
	private static OAuth2MetadataSettings.OAuth2MetadataSettingsBuilder newOAuth2MetadataSettings(OAuth2ASConfig asConfig, Issuer issuer, OAuth2IssuerValidationMode issuerValidationMode, OAuth2ReportingService reportingService, List<UILocale> locales, List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
		OAuth2MetadataSettings.OAuth2MetadataSettingsBuilder settingsBuilder = OAuth2MetadataSettings.builder(issuer)
				.issuerValidationMode(issuerValidationMode);

		fillOAuth2GrantsSettings(settingsBuilder, asConfig);
		fillOAuth2EndpointsSettings(settingsBuilder, asConfig, reportingService, supportedAuthenticationMethods);
		settingsBuilder.uiLocales(locales);
		// Back-channel logout is advertised only when the logout token-deletion strategy deletes
		// any tokens.
		settingsBuilder.backChannelLogoutSupported(asConfig.getTokenDeletionStrategyOnLogout().deleteAnyTokens());

		return settingsBuilder;
	}

	private static void fillOAuth2EndpointsSettings(OAuth2MetadataSettings.OAuth2MetadataSettingsBuilder settingsBuilder, OAuth2ASConfig asConfig, OAuth2ReportingService reportingService, List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
		// The token endpoint is always advertised, with the caller's list of client authentication
		// methods passed through as is.
		settingsBuilder.tokenEndpointSettings(determineTokenEndpointSettings(supportedAuthenticationMethods));

		// The pushed authorization request endpoint appears only when the common authorization
		// code grant has a PAR config. Its required flag is copied from that config.
		asConfig.getOauth2Grants().getOAuth2OrOidcCommonAuthorizationCodeGrantConfig()
				.flatMap(OAuth2OidcAuthorizationCodeGrantConfig::getPushedAuthorizationRequests)
				.ifPresent(parConfig -> settingsBuilder.pushedAuthorizationRequestEndpointSettings(new OAuth2MetadataSettings.PushedAuthorizationRequestEndpointSettings(parConfig.isParRequired())));

		asConfig.getTokenIntrospectionSettings().ifPresent(tokenIntrospectionSettings(settingsBuilder));
		asConfig.getTokenRevocationSettings(reportingService).ifPresent(tokenRevocationSettings(settingsBuilder));
		asConfig.getDynamicClientRegistration().ifPresent(config -> settingsBuilder.registrationEndpointSettings(new OAuth2MetadataSettings.RegistrationEndpointSettings()));
		// JWKS is advertised unconditionally, unlike the optional endpoints above.
		settingsBuilder.jwksEndpointSettings(new OAuth2MetadataSettings.JwksEndpointSettings());
		asConfig.getOpenIDConnectSessionManagement().ifPresent(config -> settingsBuilder.checkSessionSupported(true));
	}

	/**
	 * Wraps the builder in a consumer so that Optional.ifPresent can set the revocation endpoint
	 * with the configured client authentication method.
	 */
	private static Consumer<OAuth2TokenRevocationSettings> tokenRevocationSettings(OAuth2MetadataSettings.OAuth2MetadataSettingsBuilder settingsBuilder) {
		return s -> settingsBuilder.tokenRevocationEndpointSettings(new OAuth2MetadataSettings.TokenRevocationEndpointSettings(s.clientAuthenticationMethod()));
	}

	private static Consumer<TokenIntrospectionSettings> tokenIntrospectionSettings(OAuth2MetadataSettings.OAuth2MetadataSettingsBuilder settingsBuilder) {
		// Takes the client authentication method from the introspection settings' authentication
		// config.
		return s -> settingsBuilder.tokenIntrospectionEndpointSettings(new OAuth2MetadataSettings.TokenIntrospectionEndpointSettings(s.getAuthenticationConfig().clientAuthenticationMethod()));
	}


	private static void fillOAuth2GrantsSettings(OAuth2MetadataSettings.OAuth2MetadataSettingsBuilder settingsBuilder, OAuth2ASConfig asConfig) {
		OAuth2GrantsAndEndpointsConfig grantsAndEndpointsConfig = asConfig.getOauth2Grants();

		// The authorization endpoint is always advertised, even when no authorization code grant
		// is configured.
		settingsBuilder.authorizationEndpointSettings(new OAuth2MetadataSettings.AuthorizationEndpointSettings());

		grantsAndEndpointsConfig.getOAuth2OrOidcCommonAuthorizationCodeGrantConfig()
				.ifPresent(config -> fillAuthorizationCodeGrantSettings(settingsBuilder, config));

		// OIDC settings, including the userinfo endpoint, are set only when an OIDC authorization
		// code grant is configured.
		grantsAndEndpointsConfig.getOIDCAuthorizationCodeGrant()
				.ifPresent(config -> setOidcParameters(settingsBuilder, config, asConfig.getUserInfoEndpointConfig()));

		grantsAndEndpointsConfig.getClientCredentialsGrant()
				.ifPresent(config -> settingsBuilder.clientCredentialsGrantSupported(true));

		grantsAndEndpointsConfig.getTokenExchangeGrant()
				.ifPresent(config -> settingsBuilder.tokenExchangeGrantSupported(true));

		settingsBuilder.supportedResponseModes(asConfig.getResponseModeSettings());
	}

	private static void setOidcParameters(OAuth2MetadataSettings.OAuth2MetadataSettingsBuilder settingsBuilder,
										  OpenIdConnectAuthorizationCodeGrantConfig config,
										  Optional<OpenIDConnectUserInfoEndpointConfig> userInfoEndpointConfig) {

		settingsBuilder.openIDConnectSettings(
				new OAuth2MetadataSettings.OpenIDConnectSettings(
						determineSupportedAcrValues(config),
						determineIdTokenSigningAlgorithms(config),
						determineSupportedClaims(config, userInfoEndpointConfig),
						determineSupportedClaimTypes(config, userInfoEndpointConfig),
						determineSupportedHybridFlowResponseTypes(config)
				));

		// The userinfo endpoint is advertised only if a userinfo config exists. Because this sits
		// inside setOidcParameters, it also requires the OIDC grant.
		userInfoEndpointConfig.ifPresent(s -> settingsBuilder.userInfoEndpointSettings(new OAuth2MetadataSettings.UserInfoEndpointSettings()));
	}

	/**
	 * Works out hybrid response types from which hybrid tokens are configured; the calls pass the
	 * ID-token flag first and the access-token flag second. For example, an access token format
	 * alone gives one entry, while both an access token and an ID token give three. If neither is
	 * configured the set is empty. The HashSet has no defined order.
	 */
	private static Set<OAuth2ResponseType> determineSupportedHybridFlowResponseTypes(OpenIdConnectAuthorizationCodeGrantConfig config) {
		Set<OAuth2ResponseType> supportedResponseTypes = new HashSet<>();

		boolean accessToken = config.getHybridFlowAccessTokenFormat().isPresent();
		boolean idToken = config.getHybridFlowIdToken().isPresent();

		if (accessToken) {
			supportedResponseTypes.add(OAuth2ResponseType.hybridFlowResponseType(false, true));
		}
		if (idToken) {
			supportedResponseTypes.add(OAuth2ResponseType.hybridFlowResponseType(true, false));
		}
		if (accessToken && idToken) {
			supportedResponseTypes.add(OAuth2ResponseType.hybridFlowResponseType(true, true));
		}
		return supportedResponseTypes;
	}

	private static List<String> determineSupportedClaims(OpenIdConnectAuthorizationCodeGrantConfig config, Optional<OpenIDConnectUserInfoEndpointConfig> userInfoEndpointConfig) {
		// The LinkedHashSet keeps first-insertion order and drops repeats. A custom claim named
		// like a registered JWT claim therefore appears only once, in its earlier position.
		Set<String> idTokenClaims = new LinkedHashSet<>(JWTClaimsSet.getRegisteredNames());
		idTokenClaims.add("auth_time");
		idTokenClaims.add("nonce");
		// Adds the ID token's custom claim names, plus "acr" when an ACR claim is configured.
		idTokenClaims.addAll(determineSupportedClaims(config.getIdToken()));
		idTokenClaims.addAll(determineHybridFlowIdTokenSupportedClaims(config));

		// Appends userinfo standard claims that have a name, then userinfo custom claims. When no
		// userinfo config exists, both streams are empty and nothing is added.
		Stream.concat(
				userInfoEndpointConfig.stream()
						.flatMap(c -> c.getStandardClaims().stream())
						.map(OpenIDConnectStandardClaimConfig::getClaimName)
						.filter(Optional::isPresent)
						.map(Optional::get),

				userInfoEndpointConfig.stream()
						.flatMap(c -> c.getCustomClaims().stream())
						.map(CustomClaimConfig::getClaimName))
				.forEach(idTokenClaims::add);

		return new ArrayList<>(idTokenClaims);
	}

	private static List<String> determineHybridFlowIdTokenSupportedClaims(OpenIdConnectAuthorizationCodeGrantConfig config) {
		// Gives an empty list when no hybrid-flow ID token is configured.
		return config.getHybridFlowIdToken().map(OAuth2AsCentricMetadataSettingsFactory::determineSupportedClaims).orElseGet(ArrayList::new);
	}

	private static List<String> determineSupportedClaims(OpenIdConnectIdTokenConfig idTokenConfig) {
		List<String> claims = idTokenConfig.getClaims().getCustomClaims()
				.stream()
				.map(CustomClaimConfig::getClaimName)
				.collect(Collectors.toCollection(ArrayList::new));

		// "acr" is added for any configured ACR claim type, not only mapping-based ones.
		if (idTokenConfig.getAcrClaim().isPresent()) {
			claims.add("acr");
		}

		return claims;
	}

	/**
	 * NORMAL is always listed first. DISTRIBUTED is added once if the userinfo config, the ID
	 * token or the hybrid ID token has distributed claims. For example, distributed claims in both
	 * userinfo and the ID token still give [NORMAL, DISTRIBUTED].
	 */
	private static List<ClaimType> determineSupportedClaimTypes(OpenIdConnectAuthorizationCodeGrantConfig config, Optional<OpenIDConnectUserInfoEndpointConfig> userInfoEndpointConfig) {
		Set<ClaimType> claimTypes = new LinkedHashSet<>();
		claimTypes.add(ClaimType.NORMAL);
		// An absent userinfo config and an empty distributed-claims collection are both treated as
		// having no distributed claims.
		if(userInfoEndpointConfig
				.map(OpenIDConnectUserInfoEndpointConfig::getDistributedClaims)
				.filter(c -> !c.isEmpty())
				.isPresent()) {
			claimTypes.add(ClaimType.DISTRIBUTED);
		}
		if (!config.getIdToken().getClaims().getDistributedClaims().isEmpty()) {
			claimTypes.add(ClaimType.DISTRIBUTED);
		}
		if (hybridFlowIdTokenHasDistributedClaims(config)) {
			claimTypes.add(ClaimType.DISTRIBUTED);
		}
		return new ArrayList<>(claimTypes);
	}

	private static Boolean hybridFlowIdTokenHasDistributedClaims(OpenIdConnectAuthorizationCodeGrantConfig config) {
		// Never null: an absent hybrid ID token maps to false.
		return config.getHybridFlowIdToken().map(idTokenConfig -> !idTokenConfig.getClaims().getDistributedClaims().isEmpty()).orElse(false);
	}

	/**
	 * Collects ACR values in this order: flow-to-application mappings, the ID token ACR claim,
	 * then the hybrid ID token ACR claim. Duplicates across the sources are removed by distinct,
	 * which relies on OpenIdConnectAcrValue equality.
	 */
	private static List<OpenIdConnectAcrValue> determineSupportedAcrValues(OpenIdConnectAuthorizationCodeGrantConfig config) {
		Stream<OpenIdConnectAcrValue> acrFlowClaim = determineSupportedAcrValuesFromFlowMappings(config.getAcrToFlowAppId());
		Stream<OpenIdConnectAcrValue> acrTokenClaim = determineSupportedAcrValuesFromIdTokenClaim(config.getIdToken().getAcrClaim());
		Stream<OpenIdConnectAcrValue> hybridFlowAcrTokenClaim = determineSupportedAcrValuesFromIdTokenClaim(config.getHybridFlowIdToken().flatMap(OpenIdConnectIdTokenConfig::getAcrClaim));

		return Stream.of(acrFlowClaim, acrTokenClaim, hybridFlowAcrTokenClaim)
				.flatMap(acrStream -> acrStream)
				.distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Removes duplicates on the raw strings before wrapping them, so two mappings that share an
	 * ACR value give one entry.
	 */
	private static Stream<OpenIdConnectAcrValue> determineSupportedAcrValuesFromFlowMappings(List<OpenIdConnectAcrToApplicationIdConfig> config) {
		return config.stream()
				.map(OpenIdConnectAcrToApplicationIdConfig::getAcrValue)
				.distinct()
				.map(OpenIdConnectAcrValue::of);
	}

	/**
	 * Only mapping-type ACR claim configs contribute values. Any other claim config, or an absent
	 * one, gives an empty stream.
	 */
	private static Stream<OpenIdConnectAcrValue> determineSupportedAcrValuesFromIdTokenClaim(Optional<OpenIdConnectAcrClaimConfig> config) {
		return config.flatMap(claimConfig -> Optional.of(claimConfig)
						.filter(OpenIdConnectAcrMappingClaimConfig.class::isInstance)
						.map(OpenIdConnectAcrMappingClaimConfig.class::cast)
						.map(OAuth2AsCentricMetadataSettingsFactory::mergeAcrMappingClaimValues)
				)
				.orElse(Stream.empty());
	}

	private static Stream<String> fromMapping(OpenIdConnectAcrMappingClaimConfig openIdConnectAcrMappingClaimConfig) {
		return openIdConnectAcrMappingClaimConfig.getMappings()
				.stream()
				.map(OpenIdConnectFlowConditionToAcrMappingConfig::getAcrValue);
	}

	private static Stream<String> fromDefault(OpenIdConnectAcrMappingClaimConfig openIdConnectAcrMappingClaimConfig) {
		// The default ACR may be null, and ofNullable then leaves it out.
		return Optional.ofNullable(openIdConnectAcrMappingClaimConfig.getDefaultAcr()).stream();
	}

	/**
	 * Collects the ID token algorithm, or "none" if unset. When hybrid flow is enabled it adds the
	 * hybrid ID token algorithm, or "none". RS256 is always added. For example, with an ID token
	 * signed with RS256 and hybrid flow disabled, the result is just [RS256]; with no algorithm
	 * configured it is none and RS256. The HashSet gives no fixed order in the returned list.
	 */
	private static List<JWSAlgorithm> determineIdTokenSigningAlgorithms(OpenIdConnectAuthorizationCodeGrantConfig serverConfig) {
		Optional<String> configuredIdTokenAlgorithm = serverConfig.getIdToken().getSigner().algorithm();
		Optional<String> configuredHybridFlowIdTokenAlgorithm = determineHybridFlowIdTokenSigningAlgorithm(serverConfig);

		Set<JWSAlgorithm> result = new HashSet<>();
		result.add(new JWSAlgorithm(configuredIdTokenAlgorithm.orElse("none")));
		// The check uses the hybrid-flow enable flag, not the presence of a hybrid ID token
		// config. So "none" can be added for an enabled hybrid flow with no hybrid signer.
		if (serverConfig.isEnableHybridFlow()) {
			result.add(new JWSAlgorithm(configuredHybridFlowIdTokenAlgorithm.orElse("none")));
		}
		result.add(JWSAlgorithm.RS256);

		return List.copyOf(result);
	}

	private static Optional<String> determineHybridFlowIdTokenSigningAlgorithm(OpenIdConnectAuthorizationCodeGrantConfig serverConfig) {
		// Empty when there is no hybrid ID token or its signer has no algorithm.
		return serverConfig.getHybridFlowIdToken().flatMap(idTokenConfig -> idTokenConfig.getSigner().algorithm());
	}

	private static OAuth2MetadataSettings.TokenEndpointSettings determineTokenEndpointSettings(List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
		return new OAuth2MetadataSettings.TokenEndpointSettings(supportedAuthenticationMethods);
	}

	private static void fillAuthorizationCodeGrantSettings(OAuth2MetadataSettings.OAuth2MetadataSettingsBuilder settingsBuilder,
														   OAuth2OidcAuthorizationCodeGrantConfig grantConfig) {
		// Marks the authorization code grant as supported and copies the PKCE challenge method and
		// refresh-token flag from the grant config.
		settingsBuilder.authorizationCodeGrantSupported(true)
				.pkceCodeChallengeMethod(grantConfig.getPkceCodeChallengeMethod())
				.generateRefreshToken(grantConfig.isGenerateRefreshToken());
	}

	/**
	 * Lists mapping values first, then the default, deduplicated as strings. For example, mappings
	 * "a","b" with default "a" give a, b.
	 */
	private static Stream<OpenIdConnectAcrValue> mergeAcrMappingClaimValues(OpenIdConnectAcrMappingClaimConfig openIdConnectAcrMappingClaimConfig) {
		return Stream.concat(fromMapping(openIdConnectAcrMappingClaimConfig), fromDefault(openIdConnectAcrMappingClaimConfig))
				.distinct()
				.map(OpenIdConnectAcrValue::of);
	}
}
