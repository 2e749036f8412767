/*
 * Collects the signature verification information of each token signer that the authorization
 * server's grant configuration enables, and wraps the list in a JWKSSettings. jwksSettings reads
 * the grants config once and hands it to one private helper per token kind. Each helper walks
 * optional config through Optional chains, so a grant or setting that is absent adds nothing. Most
 * helpers add at most one entry, while the token exchange helper may add several.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.settings;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2GrantsAndEndpointsConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2OidcAuthorizationCodeGrantConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIdConnectAuthorizationCodeGrantConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientCredentialsGrantConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.OpenIdConnectIdTokenConfig;
import com.taldezo.iam.oauth2.application.configuration.signature.PrivateKeyJwtSignatureConfig;
import com.taldezo.iam.oauth2.application.configuration.token.AccessTokenFormatConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2TokenExchangeGrantConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtRuleConfig;
import com.taldezo.iam.oauth2.domain.model.jwks.DefaultJWKSSettings;
import com.taldezo.iam.oauth2.domain.model.jwks.JWKSSettings;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDTokenSigner;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class OAuth2AsCentricJWKSSettingsFactory {

	private OAuth2AsCentricJWKSSettingsFactory() {
		// Utility class
	}

	public static JWKSSettings jwksSettings(final OAuth2ASConfig oAuth2ASConfig) {
		final OAuth2GrantsAndEndpointsConfig settings = oAuth2ASConfig.getOauth2Grants();

		// Entries are appended in a fixed order: ID token signers, then access token signers, then
		// token exchange rules. Nothing here removes duplicates.
		final List<SignatureVerificationInformation> signatureVerificationInformations = new ArrayList<>();

		idTokenSignerInfo(settings).ifPresent(signatureVerificationInformations::add);
		hybridFlowIdTokenSignerInfo(settings).ifPresent(signatureVerificationInformations::add);

		authorizationCodeGrantJWTAccessTokenInfo(settings).ifPresent(signatureVerificationInformations::add);
		hybridFlowJWTAccessTokenInfo(settings).ifPresent(signatureVerificationInformations::add);
		clientCredentialsGrantJWTAccessTokenInfo(settings).ifPresent(signatureVerificationInformations::add);

		// This helper returns a list, possibly empty, rather than an Optional, so it is appended
		// whole instead of through ifPresent.
		signatureVerificationInformations.addAll(tokenExchangeGrantJWTAccessTokenInfo(settings));

		// The list may be empty when no grant configures a signer, and it is passed on as is.
		return DefaultJWKSSettings.jwksSettings(signatureVerificationInformations);
	}

	@Nonnull
	private static List<SignatureVerificationInformation>
	tokenExchangeGrantJWTAccessTokenInfo(final OAuth2GrantsAndEndpointsConfig settings) {
		// Only token exchange rules that are JWT rules contribute, because the isInstance filter
		// drops other rule types. Each remaining rule yields exactly one entry from its signature
		// config.
		return settings.getTokenExchangeGrant().stream()
				.map(OAuth2TokenExchangeGrantConfig::getTokenExchangeRules)
				.flatMap(Collection::stream)
				.filter(OAuth2TokenExchangeJwtRuleConfig.class::isInstance)
				.map(OAuth2TokenExchangeJwtRuleConfig.class::cast)
				.map(OAuth2TokenExchangeJwtRuleConfig::getSignature)
				.map(PrivateKeyJwtSignatureConfig::getSignatureVerificationInformation)
				.toList();
	}

	@Nonnull
	private static Optional<SignatureVerificationInformation> clientCredentialsGrantJWTAccessTokenInfo(final OAuth2GrantsAndEndpointsConfig settings) {
		// Once the client credentials grant is configured, it always yields an entry, since
		// neither the signature nor its verification information is optional here.
		return settings.getClientCredentialsGrant()
				.map(OAuth2ClientCredentialsGrantConfig::getSignature)
				.map(PrivateKeyJwtSignatureConfig::getSignatureVerificationInformation);
	}

	@Nonnull
	private static Optional<SignatureVerificationInformation> authorizationCodeGrantJWTAccessTokenInfo(final OAuth2GrantsAndEndpointsConfig settings) {
		// The access token format is required once this grant exists, but the format may report no
		// verification information, and then nothing is added.
		return settings.getOAuth2OrOidcCommonAuthorizationCodeGrantConfig()
				.map(OAuth2OidcAuthorizationCodeGrantConfig::getAccessTokenFormat)
				.flatMap(AccessTokenFormatConfig::signatureVerificationInformation);
	}

	@Nonnull
	private static Optional<SignatureVerificationInformation> hybridFlowJWTAccessTokenInfo(final OAuth2GrantsAndEndpointsConfig settings) {
		// Both the hybrid flow switch and the hybrid access token format must be set. With the
		// switch off, a configured hybrid format is ignored.
		return settings.getOIDCAuthorizationCodeGrant()
				.filter(OpenIdConnectAuthorizationCodeGrantConfig::isEnableHybridFlow)
				.flatMap(OpenIdConnectAuthorizationCodeGrantConfig::getHybridFlowAccessTokenFormat)
				.flatMap(AccessTokenFormatConfig::signatureVerificationInformation);
	}

	@Nonnull
	private static Optional<SignatureVerificationInformation> idTokenSignerInfo(final OAuth2GrantsAndEndpointsConfig settings) {
		return settings.getOIDCAuthorizationCodeGrant()
				.map(OpenIdConnectAuthorizationCodeGrantConfig::getIdToken)
				.map(OpenIdConnectIdTokenConfig::getSigner)
				.flatMap(OpenIDConnectIDTokenSigner::signatureVerificationInformation);
	}

	@Nonnull
	private static Optional<SignatureVerificationInformation> hybridFlowIdTokenSignerInfo(final OAuth2GrantsAndEndpointsConfig settings) {
		// This uses the same gate as the hybrid access token: the flag must be true and a hybrid
		// ID token configured. That ID token is separate from the regular one read by
		// idTokenSignerInfo.
		return settings.getOIDCAuthorizationCodeGrant()
				.filter(OpenIdConnectAuthorizationCodeGrantConfig::isEnableHybridFlow)
				.flatMap(OpenIdConnectAuthorizationCodeGrantConfig::getHybridFlowIdToken)
				.map(OpenIdConnectIdTokenConfig::getSigner)
				.flatMap(OpenIDConnectIDTokenSigner::signatureVerificationInformation);
	}

}
