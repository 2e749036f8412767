/*
 * Configures a string value provider that hands out an access token obtained with the OAuth 2.0
 * client credentials grant. The annotated fields hold the client ID and secret, the token
 * endpoint, the HTTP client, how the secret is sent, the request method, scopes and an optional
 * cache lifetime. Once the configuration is activated, initRemoteAccessTokenLoader combines these
 * into a token loader that getRemoteAccessTokenLoader then exposes. Callers therefore need
 * activation to have run before they use the loader.
 */
package com.taldezo.iam.oauth2.application.configuration.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.core.domain.service.OAuth2ClientCredentialsGrantAccessTokenLoader;
import com.taldezo.iam.core.misc.impl.email.ClientCredentialsGrantTokenProvider;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2PostRequestBuilderConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RequestBuilderConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2BasicAuthClientSecretConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2TokenRequestClientSecretProcessor;
import com.taldezo.iam.oauth2.infrastructure.repository.HttpClientOAuth2ClientCredentialsGrantAccessTokenLoader;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "OAuth2 Access Token String Value Provider",
		description = "Retrieves, caches and provides an access token.\n" +
				"\tWhen this provider is used for the first time, an access token is obtained from the token endpoint using the client credentials grant and then cached. \n" +
				"\tFor subsequent requests, the token is retrieved from the cache until it expires.")
public final class OAuth2AccessTokenStringValueProviderConfig implements StringValueProviderConfig,
		ClientCredentialsGrantTokenProvider {

	/**
	 * Required; the regex limits the ID to letters, digits and '-', '_' and '.', and
	 * getClientCredentials wraps it as the OAuth 2.0 client ID.
	 */
	@StringProperty(description = "Client ID identifying Airlock IAM at the authorization / token and resource endpoint " +
			"of the OAuth 2.0 provider.<br/>Only alphanumeric characters and '-_.' are allowed.",
			displayName = "Client ID",
			exampleValues = {"example-app", "crypticyButUniqueAppId01953utjhu91823rih"},
			optional = false,
			validationRegex = "[a-zA-Z0-9-_.]+")
	private String clientId;

	/**
	 * Required and marked sensitive, so it must be present when getClientCredentials wraps it with
	 * Optional.of.
	 */
	@StringProperty(description = "Client secret used to verify the client.",
			optional = false,
			isSensitive = true)
	private String clientSecret;

	/**
	 * Defaults to the POST request builder; only its logic() is handed to the loader.
	 */
	@PluginProperty(description = "HTTP method to use for Access Token requests.",
			optional = true,
			defaultValue = OAuth2PostRequestBuilderConfig.class)
	private OAuth2RequestBuilderConfig accessTokenRequestMethod;

	@PluginProperty(description = "HTTP client used for token endpoint requests.",
			displayName = "HTTP Client",
			optional = false)
	private HttpClientConfig httpClient;

	/**
	 * Passed unchanged to the loader and defaults to HTTP Basic authentication of the client
	 * secret.
	 */
	@PluginProperty(description = "Specifies how the client secret is included in requests to the token endpoint." +
			"<p/>" +
			"<a target=\"_blank\" href=\"https://tools.ietf.org/html/rfc6749\">RFC 6749</a> suggests to use the HTTP Basic authentication scheme " +
			"('OAuth 2.0 Basic Auth Client Secret').",
			optional = true,
			defaultValue = OAuth2BasicAuthClientSecretConfig.class,
			displayName = "Token Endpoint Authentication")
	private OAuth2TokenRequestClientSecretProcessor tokenEndpointAuthentication;

	/**
	 * Kept as a plain string and parsed only when getTokenEndpointURL is called.
	 */
	@StringProperty(description = "Token endpoint URL to get Access Tokens.", exampleValues = {
			"https://iam.example/auth/rest/oauth2/authorization-servers/asId/token",
			"https://accounts.google.com/o/oauth2/token",
			"https://login.live.com/oauth20_token.srf",
			"https://login.microsoftonline.com/tenantid/oauth2/v2.0/token"},
			optional = false)
	private String tokenEndpointURL;

	@StringListProperty(description = "Scopes to request from the token endpoint.<p>" +
			"Scopes may only contain the following characters: <code>0-9, A-Z, a-z, !, #, $, %, &, ', (, ), *, +, ',', -, ., /, :, ;, &lt;, &gt;, =, ?, @, [, ], ^, _, `, {, }, |, ~</code>" +
			"</p>",
			validationRegex = "[\\x21\\x23-\\x5B\\x5D-\\x7E]+",
			exampleElements = {"userinfo", "https://outlook.office365.com/.default"},
			optional = true)
	private List<String> scopesToRequest;

	/**
	 * Optional; minValue 1 rules out zero and negative lifetimes, and null lets the loader fall
	 * back to the token's own expiry as the description states.
	 */
	@LongProperty(description = """
			Defines the duration in seconds an access token should be reused from the cache before it is refreshed.
			When configured, this value should be lower than the access token's expiry as otherwise, expired access tokens could be returned.
			If no specific Time to Live is configured, the IAM will use the access token's <code>expires_in</code> value minus 5 seconds.
			This ensures that the token remains valid for at least five more seconds when it's retrieved from the cache.""",
			displayName = "Access Token Time To Live [s]",
			minValue = 1,
			optional = true)
	private Long timeToLive;

	/**
	 * Not a configuration property; it stays null until initRemoteAccessTokenLoader has run.
	 */
	private OAuth2ClientCredentialsGrantAccessTokenLoader remoteAccessTokenLoader;

	/**
	 * Builds a new credentials object on every call; Optional.of throws on a null secret, which
	 * the required clientSecret property is meant to prevent.
	 */
	public OAuth2ClientSideCredentials getClientCredentials() {
		return new OAuth2ClientSideCredentials(OAuth2ClientId.oAuth2ClientId(clientId), Optional.of(clientSecret));
	}

	/**
	 * Runs after activation because it needs all properties, including the plugin-valued ones,
	 * already set; it replaces any earlier loader.
	 */
	@AfterConfigActivation
	void initRemoteAccessTokenLoader() {
		try {
			// The HTTP client is created here rather than shared, and the loader receives the
			// credentials, authentication method, request method and scopes as they stand at
			// activation.
			this.remoteAccessTokenLoader = HttpClientOAuth2ClientCredentialsGrantAccessTokenLoader.builder()
					.clientCredentials(getClientCredentials())
					.tokenEndpointAuthentication(this.tokenEndpointAuthentication)
					.accessTokenRequestMethod(accessTokenRequestMethod.logic())
					.httpClient(httpClient.createHttpClientForDomainClasses())
					.scopesToRequest(this.scopesToRequest)
					.expiresIn(this.timeToLive != null ? Duration.ofSeconds(this.timeToLive) : null)
					.build();
		} catch (GeneralSecurityException | IOException e) {
			// Checked security or I/O errors from building the HTTP client are rethrown as
			// FailureException, keeping the original as the cause.
			throw new FailureException("Failed to initialize OAuth 2.0 HTTP client:" + e.getMessage(), e);
		}
	}

	public OAuth2ClientCredentialsGrantAccessTokenLoader getRemoteAccessTokenLoader() {
		// Returns null if activation has not yet run.
		return remoteAccessTokenLoader;
	}

	public URI getTokenEndpointURL() {
		// URI.create parses again on each call and throws IllegalArgumentException for a malformed
		// URL, so a bad value surfaces here rather than at configuration time.
		return URI.create(tokenEndpointURL);
	}
}
