/*
 * Holds one statically configured OAuth 2.0 / OpenID Connect client as a plugin configuration
 * bean, and turns its raw properties into the domain objects that token issuing and client
 * authentication use. The annotated private fields are filled by the plugin framework or by the
 * Lombok builder. Getters then wrap, convert or bundle them: client ID, certificates, allowed
 * scopes, JWKS validator, public keys and the token-extension and logout settings. Static methods
 * marked as configuration validators check the raw configuration across properties. They cover
 * unique key IDs, unique claim names, URI form, and the back-channel URI and HTTP client being set
 * together. Some getters depend on those checks having passed, notably the back-channel logout
 * settings.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as.client;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.application.configuration.role.RoleTransformationConfig;
import com.taldezo.iam.common.application.configuration.jwt.signature.JwksSignatureVerifierSettings;
import com.taldezo.iam.common.domain.service.jwt.jwks.JwksSignatureValidator;
import com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.login.application.configuration.oauth2.OpenIdConnectAcrToApplicationIdConfig;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.application.configuration.claims.DistributedClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientCertificateConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientPublicKeyConfig;
import com.taldezo.iam.oauth2.application.configuration.validation.OAuth2ClaimsUniquenessValidator;
import com.taldezo.iam.oauth2.domain.model.AllowedScopes;
import com.taldezo.iam.oauth2.domain.model.PkceCodeChallengeMethodClientOverride;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaim;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientPublicKeyProvider;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientPublicKeys;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientCertificate;
import com.taldezo.iam.oauth2.domain.model.logoutaction.BackchannelLogoutClientSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2StaticClientSettings;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The group sequence fixes the order in which the UI sections appear. Flow Settings is listed in
 * the sequence but not among the open groups. The Advanced Settings group used by role
 * transformations appears in neither list. Lombok supplies the builder, both constructors and
 * private access for every field.
 */
@Plugin(displayName = OAuth2StaticClientConfig.OAUTH_2_0_STATIC_CLIENT_DISPLAY_NAME, description = "Static OAuth 2.0 / OpenID Connect client.")
@Groups(
	groupSequence = {
		"Basic Settings",
		OAuth2StaticClientConfig.AUTHENTICATION_SETTINGS,
		OAuth2StaticClientConfig.ACCESS_TOKEN_EXTENSIONS,
		OAuth2StaticClientConfig.ID_TOKEN_EXTENSIONS,
		OAuth2StaticClientConfig.BACK_CHANNEL_LOGOUT_SETTINGS,
		OAuth2StaticClientConfig.FLOW_SETTINGS
	},
	openGroups = {
		"Basic Settings",
		OAuth2StaticClientConfig.AUTHENTICATION_SETTINGS,
		OAuth2StaticClientConfig.ACCESS_TOKEN_EXTENSIONS,
		OAuth2StaticClientConfig.ID_TOKEN_EXTENSIONS,
		OAuth2StaticClientConfig.BACK_CHANNEL_LOGOUT_SETTINGS
	}
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class OAuth2StaticClientConfig {

	// Shared by the @Plugin annotation, so the display name is defined once.
	public static final String OAUTH_2_0_STATIC_CLIENT_DISPLAY_NAME = "OAuth 2.0 Static Client";

	// Group identifiers are constants so that the @Groups lists and each field's @GroupProperty
	// refer to the identical string; a mismatch would place a property in an undeclared group.
	// Basic Settings is written literally instead.
	public static final String AUTHENTICATION_SETTINGS = "Authentication Settings";
	public static final String ACCESS_TOKEN_EXTENSIONS = "Access Token Extensions";
	public static final String ID_TOKEN_EXTENSIONS = "ID Token Extensions";
	public static final String BACK_CHANNEL_LOGOUT_SETTINGS = "Back-Channel Logout Settings";
	public static final String FLOW_SETTINGS = "Flow Settings";

	// The regex admits 1 to 50 characters from space through tilde, i.e. printable ASCII only; the
	// raw string is wrapped into a typed client ID on every getClientId call.
	@StringProperty(description = "The Client ID.<br>Must be unique across all static clients of this AS.", validationRegex = "[\\x20-\\x7E]+", maxLength = 50, displayName = "Client ID", optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String clientId;
	// Property key matching the field name, for code that addresses this property by name.
	public static final String CLIENT_ID_PROPERTY = "clientId";

	// Optional display name, handed out unchanged and possibly null.
	@StringProperty(description = "The Client Name.<br>An optional human readable name of this client for display purposes.", optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String clientName;

	// When present the list must hold at least one element; the getter returns it as configured,
	// without normalisation.
	@StringListProperty(description = """
			<p>Allowed Redirect URIs of this client.</p>
			<p>Required if the client is used in a flow requiring redirect URIs, e.g. the Authorization Code Grant.</p>
			<p>Notice that any Redirect URI sent by the client must match <i>exactly</i> one of the configured URIs in this property.
			No prefix or regular expression matching is performed.</p>""", displayName = "Redirect URIs", minElements = 1, exampleElements = {"https://iam.host/login/ui/app/oauth2/client", "com.example.app:/oauth2redirect/example-provider"}, optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private List<String> redirectUris;

	// A primitive boolean with default false, so an unset value means requested scopes pass
	// unfiltered; it only takes effect through allowedScopes(), which pairs it with the scope
	// list.
	@BooleanProperty(
			description = """
					<p>Whether to filter all <i>requested</i> scopes against those configured in 'Allowed/Default Scopes'.</p>\
					<p>If disabled, all requested scopes are accepted for further processing.</p>\
					<p>If enabled, only scopes also explicitly configured in 'Allowed/Default Scopes' are accepted for this client. If that list is empty, the request is treated as if the client had not requested any scopes at all.</p>\
					<p><b>Notice:</b> This property only affects the <i>requested</i> scopes. The configured scope policy, scope filtering and granted scope processors may still affect the final resulting scopes such that they might be different than the requested scopes even if this option is disabled.</p>""",
			displayName = "Filter Requested Scopes",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean filterRequestedScopes;

	// Each entry must be visible ASCII other than the double quote and backslash. Spaces, which
	// separate scopes in a request, therefore cannot occur inside a single configured scope.
	@StringListProperty(
			displayName = ALLOWED_SCOPES_DISPLAY_NAME,
			description = "<p>The list of allowed or default scopes for this client.</p>"
					+ "<p>When \"Filter Requested Scopes\" is disabled, "
					+ "this list is only relevant if a scope policy is chosen in the grant/flow that <i>replaces</i> the requested scopes with these default scopes.</p>"
					+ "<p>When \"Filter Requested Scopes\" is enabled, all scopes requested by the client are always filtered against this list. "
					+ "If there are no allowed scopes, the request is treated as if the client had not requested any scopes at all.</p>"
					+ "<p>Notice that for OpenID connect, the 'openid' scope does not have to be added to this list since it only acts as a marker for OpenID connect requests and will never be explicitly granted.</p>",

			validationRegex = "[\\x21\\x23-\\x5B\\x5D-\\x7E]+",
			optional = true,
			minElements = 1)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private List<String> allowedScopes;
	// Public so that messages elsewhere can refer to this property by the label the UI shows.
	public static final String ALLOWED_SCOPES_DISPLAY_NAME = "Allowed/Default Scopes";


	// Returned as configured; any merging with the flow's implicitly granted scopes happens in the
	// code that reads it.
	@StringListProperty(description =
			"A list of technical scopes that the user doesn't have to grant explicitly in the OAuth 2.0 Authorization Code Grant\n" +
			"or the OIDC Authorization Code / Hybrid Flow. Each scope listed here will always be granted by IAM implicitly.\n" +
			"The scopes listed here are added to the implicitly granted scopes in the Authorization Code Grant/Flow.\n" +
			"Always Granted Scopes are never persisted, even if a Consent Storage Repository is configured.\n",
			optional = true, exampleElements = "organization")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private List<String> alwaysGrantedScopes;

	// Defaults to the DEFAULT constant, so an unset property means the flow-level PKCE setting
	// applies to this client.
	@EnumProperty(
			description = "<p>Overrides the default Proof Key for Code Exchange (PKCE, see <a target=\"_blank\" href=\"https://tools.ietf.org/html/rfc7636\">RFC 7636</a>)\n" +
					"configuration of the Authorization Code Flow/Grant for this particular client.</p>\n" +
					"<p>This allows to either disable PKCE enforcement for this client if enforced by default or to enforce PKCE for this\n" +
					"client if not enforced by default.</p>\n",
			displayName = "PKCE Code Challenge Method",
			defaultValue = "DEFAULT", optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private PkceCodeChallengeMethodClientOverride pkceCodeChallengeMethodOverride;

	// Marked sensitive so the framework treats the value as a secret; the getter still returns it
	// as plain text for authentication code.
	@StringProperty(
			description = """
					The client secret, used for authentication.<br>
					Required, for example, if the client secret is used for token endpoint authentication using a post parameter or basic authentication.<br>
					To generate a secure secret, the openssl utility can be used, e.g. <code>openssl rand -base64 32</code>.
					If using an HMAC signature for ID tokens, the client secret length must suffice for the signature algorithm (e.g., 32 bytes for HS256).
					""",
			isSensitive = true,
			optional = true)
	@GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
	private String clientSecret;
	// Public key of the secret property, for code outside this class that refers to it by name.
	public static final String STATIC_CLIENT_SECRET_PROPERTY = "clientSecret";

	// Certificate configs stay raw here; oauth2ClientCertificates() converts them when asked.
	@PluginListProperty(description = "The information about the certificates of a client. The information of the certificate used in the TLS handshake must be defined here for the request to be successfully authenticated.",
			optional = true,
			minElements = 1
	)
	@GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
	private List<OAuth2ClientCertificateConfig> clientCertificates;

	// Mutually exclusive with the public key list through notCombinableWith, which names the
	// constant below; a compile-time constant may be used in an annotation before its declaration.
	@PluginProperty(
			description = """
					<p>A JSON Web Key Set (JWKS) containing the keys that can be used by the client for authentication to the
					authorization server, e.g. when accessing the token endpoint (if configured to use
					<a href="https://openid.net/specs/openid-connect-core-1_0.html#ClientAuthentication" target="_blank"><code>private_key_jwt</code></a>).</p>
					<p>For this client to authenticate using <code>private_key_jwt</code>, either this property or at least one
					public key must be configured. However, both may not be configured at the same time, i.e. if a public key
					is configured, then this property must not be set.</p>
					""",
			displayName = "JWKS Settings",
			optional = true,
			notCombinableWith = PUBLIC_KEYS_PROPERTY)
	@GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
	private JwksSignatureVerifierSettings jwksSettings;
	// Key of the JWKS property, named by the public key list's notCombinableWith so the exclusion
	// works in both directions.
	public static final String JWKS_SETTINGS_PROPERTY = "jwksSettings";

	@PluginListProperty(
			description = """
					<p>Public keys that can be used by the client for authentication to the authorization server,
					e.g. when accessing the token endpoint (if configured to use
					<a href="https://openid.net/specs/openid-connect-core-1_0.html#ClientAuthentication" target="_blank"><code>private_key_jwt</code></a>).</p>
					<p>For this client to authenticate using <code>private_key_jwt</code>, either this property or a JWKS must be
					configured. However, both may not be configured at the same time, i.e. if a JWKS is configured, then this
					list must be empty.</p>
					""",
			optional = true,
			notCombinableWith = JWKS_SETTINGS_PROPERTY)
	@GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
	private List<OAuth2ClientPublicKeyConfig> publicKeys;
	// Key of the public key list; used both in the JWKS exclusion and by validatePublicKeys to
	// read the effective list.
	public static final String PUBLIC_KEYS_PROPERTY = "publicKeys";

	// Passed into the static client settings as configured; merging with the server-level audience
	// and removing duplicates happens where the settings are used.
	@StringListProperty(displayName = "Audience",
			description = """
					<p>List of values that are added to the audience claim (<code>aud</code>) of the issued access tokens for this client.</p>
					<p>The values configured here are combined with the values configured in the authorization server, duplicate values are discarded.</p>
					<p>If there is one audience, the claim is written as a string, for multiple values as an array.</p>
					""",
			optional = true,
			exampleElements = {
					"https://vendor.example/auth-login/",
					"https://host1:443/path"})
	@GroupProperty(groupIdentifier = ACCESS_TOKEN_EXTENSIONS)
	private List<String> accessTokenAudience;
	private static final String ACCESS_TOKEN_AUDIENCE_DISPLAY_NAME = "Audience";

	// Passed as raw configs into the settings; their names are checked together with the
	// access-token distributed claims by validateUniqueAccessTokenCustomClaimNames.
	@PluginListProperty(
			displayName = ACCESS_TOKEN_CUSTOM_CLAIMS_DISPLAY_NAME,
			description = """
					<p>List of custom claims that are added to the issued access tokens for this client.</p>
					<p>Multiple claims with the same name can be configured if each has a claim condition which ensures that only
					one of them will be included at runtime.</p>
					The following claims are automatically set by Airlock IAM and therefore will be ignored if defined as custom claim.
					<ul>
					<li><code>iss</code></li>
					<li><code>aud</code></li>
					<li><code>exp</code></li>
					<li><code>nbf</code></li>
					<li><code>iat</code></li>
					<li><code>jti</code></li>
					<li><code>random</code></li>
					<li><code>scope</code></li>
					</ul>
					<p>The claims configured here are combined with the values configured in the authorization server. If claims
					configured here and in the authorization server have the same name, the claims configured here will override
					the ones configured at the authorization server level.</p>
					<p>Note: This only works on Authorization Code Grant/Flow and Hybrid Flow. For the latter, both
					Hybrid Flow ID tokens (Authorization Endpoint and Token Endpoint) use this functionality. It only applies to
					JWT access token and not to opaque tokens.</p>
					<p>Note: When "Persist Claims" is disabled, custom claims are collected when the Access Token is requested by
					an OAuth 2.0 client and not when the Access Token is issued. Therefore the values of the custom claims may
					change between issue and request time.<p>""",
			optional = true)
	@GroupProperty(groupIdentifier = ACCESS_TOKEN_EXTENSIONS)
	private List<CustomClaimConfig> accessTokenCustomClaims;
	// Property keys are handed to the uniqueness validator, which reads the configuration by name,
	// so each must equal its field name.
	public static final String ACCESS_TOKEN_CUSTOM_CLAIMS_PROPERTY = "accessTokenCustomClaims";
	private static final String ACCESS_TOKEN_CUSTOM_CLAIMS_DISPLAY_NAME = "Custom Claims";

	// Converted into a DistributedClaims value by getDistributedClaims when the settings are
	// built.
	@PluginListProperty(
			displayName = ACCESS_TOKEN_DISTRIBUTED_CLAIMS_DISPLAY_NAME,
			description = """
					<p>List of <a href="https://openid.net/specs/openid-connect-core-1_0.html#AggregatedDistributedClaims"
					target="_blank">distributed claims</a> that are added to the issued access tokens for this client.</p>
					<p>These claims allow providing a URL to a 3rd party claims provider in the response where additional claims may be obtained.</p>
					<p>The claims configured here are combined with the values configured in the authorization server. If claims
					configured here and in the authorization server have the same name, the claims configured here will override
					the ones configured at the authorization server level.</p>
					<p>Note: This only works on Authorization Code Grant/Flow and Hybrid Flow. For the latter, both
					Hybrid Flow ID tokens (Authorization Endpoint and Token Endpoint) use this functionality. It only applies to
					JWT access token and not to opaque tokens.</p>
					""",
			optional = true)
	@GroupProperty(groupIdentifier = ACCESS_TOKEN_EXTENSIONS)
	private List<DistributedClaimConfig> accessTokenDistributedClaims;
	public static final String ACCESS_TOKEN_DISTRIBUTED_CLAIMS_PROPERTY = "accessTokenDistributedClaims";
	private static final String ACCESS_TOKEN_DISTRIBUTED_CLAIMS_DISPLAY_NAME = "Distributed Claims";

	// Same handling as the access-token custom claims, but validated against the ID-token
	// distributed claims.
	@PluginListProperty(
			displayName = ID_TOKEN_CUSTOM_CLAIMS_DISPLAY_NAME,
			description = """
					<p>List of custom claims that are added to the issued OpenID Connect ID tokens for this client.</p>
					<p>Multiple claims with the same name can be configured if each has a claim condition which ensures that only
					one of them will be included at runtime.</p>
					The following claims are automatically set by Airlock IAM and therefore will be ignored if defined as custom claim.
					<ul>
					<li><code>auth_time</code></li>
					<li><code>nonce</code></li>
					<li><code>acr</code></li>
					</ul>
					<p>The claims configured here are combined with the values configured in the authorization server. If claims
					configured here and in the authorization server have the same name, the claims configured here will override
					the ones configured at the authorization server level.</p>
					<p>Note: This only works on Authorization Code Grant/Flow and Hybrid Flow. For the latter,
					both Hybrid Flow ID tokens (Authorization Endpoint and Token Endpoint) use this functionality.</p>
					<p>Note: When "Persist Claims" is disabled, custom claims are collected when the ID Token is requested by
					an OpenID Connect relying party and not when the ID Token is issued. Therefore the values of the custom claims may
					change between issue and request time.<p>""",
			optional = true)
	@GroupProperty(groupIdentifier = ID_TOKEN_EXTENSIONS)
	private List<CustomClaimConfig> idTokenCustomClaims;
	public static final String ID_TOKEN_CUSTOM_CLAIMS_PROPERTY = "idTokenCustomClaims";
	public static final String ID_TOKEN_CUSTOM_CLAIMS_DISPLAY_NAME = "Custom Claims";

	// Converted by getDistributedClaims like the access-token list, and checked for unique names
	// by its own validator.
	@PluginListProperty(
			displayName = ID_TOKEN_DISTRIBUTED_CLAIMS_DISPLAY_NAME,
			description = """
					<p>List of <a href="https://openid.net/specs/openid-connect-core-1_0.html#AggregatedDistributedClaims"
					target="_blank">distributed claims</a> that are added to the issued OpenID Connect ID tokens for this client.</p>
					<p>These claims allow providing a URL to a 3rd party claims provider in the response where additional claims may be obtained.</p>
					<p>The claims configured here are combined with the values configured in the authorization server. If claims
					configured here and in the authorization server have the same name, the claims configured here will override
					the ones configured at the authorization server level.</p>
					<p>Note: This only works on Authorization Code Grant/Flow and Hybrid Flow. For the latter,
					both Hybrid Flow ID tokens (Authorization Endpoint and Token Endpoint) use this functionality.</p>
					""",
			optional = true)
	@GroupProperty(groupIdentifier = ID_TOKEN_EXTENSIONS)
	private List<DistributedClaimConfig> idTokenDistributedClaims;
	public static final String ID_TOKEN_DISTRIBUTED_CLAIMS_PROPERTY = "idTokenDistributedClaims";
	public static final String ID_TOKEN_DISTRIBUTED_CLAIMS_DISPLAY_NAME = "Distributed Claims";

	// Stays a string here; validators require it to be absolute without a fragment and to come
	// paired with an HTTP client, and getStaticClientSettings parses it into a URI.
	@StringProperty(
			displayName = BACK_CHANNEL_LOGOUT_URL_DISPLAY_NAME,
			description = """
					<p>If defined, this client will support OpenID Connect Back-Channel Logout 1.0 in accordance with the <a href="https://openid.net/specs/openid-connect-backchannel-1_0.html" target="_blank">OpenID Connect Back-Channel Logout Specification</a>.</p>\
					<p>When a logout is initiated, a subsequent back channel logout request is sent to the configured URI, provided that the client has completed at least one OpenID Connect Authorization Code Flow or Hybrid Flow.</p>\
					<p>If no URI is specified, or if "Delete Tokens on Logout" is set to "None" in the "OAuth 2.0/OIDC Authorization Server" settings, no logout request will be sent.</p>""",
			optional = true,
			exampleValues = {
					"http://example.com/logout",
					"http://example.com/logout?foo=bar"
					})
	@GroupProperty(groupIdentifier = BACK_CHANNEL_LOGOUT_SETTINGS)
	private String backChannelLogoutUri;
	// Key read by both back-channel validators and named as the faulty property when an HTTP
	// client lacks a URI.
	public static final String BACK_CHANNEL_LOGOUT_URL_PROPERTY = "backChannelLogoutUri";
	public static final String BACK_CHANNEL_LOGOUT_URL_DISPLAY_NAME = "Back-Channel Logout URI";

	// Used only to build the back-channel logout settings; validateBackChannelLogoutProperties
	// makes it required exactly when a logout URI is set.
	@PluginProperty(
			description = """
					<p>The HTTP client that executes the back-channel logout request for this static client.</p>
					<p>Note that the HTTP client should be configured with a short 'Connect Timeout' and 'Read Timeout' (e.g. 5 seconds).
					This ensures a fast logout in case the back-channel logout request to the above specified URI times out.</p>
					<p>Independent of the timeout configuration, a back-channel logout request to the above specified URI is canceled
					if no response is received within 30 seconds, so that the user's initial logout request won't be blocked for too long.</p>
					""",
			displayName = HTTP_CLIENT_DISPLAY_NAME,
			optional = true)
	@GroupProperty(groupIdentifier = BACK_CHANNEL_LOGOUT_SETTINGS)
	private HttpClientConfig httpClient;
	// Key read by validateBackChannelLogoutProperties and reported as the faulty property when the
	// URI lacks a client.
	public static final String HTTP_CLIENT_PROPERTY = "httpClient";
	public static final String HTTP_CLIENT_DISPLAY_NAME = "HTTP Client";


	// With @Singular the Lombok builder offers a method that adds one rule at a time, building the
	// list from those calls.
	@PluginListProperty(
			displayName = "Role Transformation",
			description = "<p>A list of role transformation rules used to modify " +
					"the collection of roles to propagate.</p>" +
					"<p>The role transformation rules are executed at the following " +
					"locations in-order from top to bottom:</p>" +
					"<ul>" +
					"<li>OpenID Connect ID Token</li>" +
					"<li>Access Token as JWT</li>" +
					"<li>UserInfo Endpoint</li>" +
					"<li>User Roles Resource</li>" +
					"</ul>" +
					"<p>The role transformations defined here override those defined in \"OAuth 2.0/OIDC Authorization Server\".</p>",
			optional = true
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@Singular
	private List<RoleTransformationConfig> roleTransformations;


	// Wrapped in an Optional by its getter, so an empty result means the flow-level application ID
	// decides.
	@PluginProperty(
			description = "Specifies the application ID of the authentication flow to start for every authentication request made by this client.<br>\n" +
					"When left empty, the setting in \"OIDC Authorization Code / Hybrid Flow\" or \"OAuth 2.0 Authorization Code Grant\" applies.\n",
			displayName = FLOW_APPLICATION_ID_DISPLAY_NAME,
			optional = true)
	@GroupProperty(groupIdentifier = FLOW_SETTINGS)
	private ApplicationIdConfig flowApplicationId;
	private static final String FLOW_APPLICATION_ID_DISPLAY_NAME = "Flow Application ID";

	// Returned as configured; merging with the flow-level mappings and choosing the application
	// happen in the code that reads it.
	@PluginListProperty(
			description = """
					<p>
						Maps an ACR value requested in the authentication request made by this client to an Application ID.
						The mappings defined here are merged with the mappings defined in "OIDC Authorization Code / Hybrid Flow";
						if the same "ACR Value" is defined in "OIDC Authorization Code / Hybrid Flow" and here, the mapping configured here takes precedence.
					</p>
					<p>
						How the application ID is selected:
						<ul>
							<li>The merged ACR mappings (explained above) are evaluated first, if there is a match, the mapped Application ID is selected</li>
							<li>If there is no match, the flow is selected based on the Flow Application ID property:</li>
							<ul>
								<li>First at the level of the Static Client</li>
								<li>Then at the level of the Authorization Server ("OIDC Authorization Code / Hybrid Flow" or "OAuth 2.0 Authorization Code Grant")</li>
								<li>If both are not configured, the default application is selected</li>
							</ul>
						</ul>
					</p>
					""",
			displayName = "ACR To Flow Application ID",
			optional = true)
	@GroupProperty(groupIdentifier = FLOW_SETTINGS)
	private List<OpenIdConnectAcrToApplicationIdConfig> acrToFlowAppId;

	// Builds a new typed ID from the raw string on every call instead of storing it.
	public OAuth2ClientId getClientId() {
		return OAuth2ClientId.oAuth2ClientId(clientId);
	}

	public String getClientName() {return clientName;}

	public List<String> getRedirectUris() {return redirectUris;}

	// An unset URI yields an empty Optional, which getStaticClientSettings uses to leave
	// back-channel logout disabled.
	public Optional<String> getBackChannelLogoutUri() {
		return Optional.ofNullable(backChannelLogoutUri);
	}

	// Empty when no HTTP client is configured; getStaticClientSettings calls orElseThrow on it
	// only when a logout URI exists.
	public Optional<HttpClientConfig> getHttpClient() {
		return Optional.ofNullable(httpClient);
	}
	public List<String> getAlwaysGrantedScopes() {return alwaysGrantedScopes;}

	public PkceCodeChallengeMethodClientOverride getPkceCodeChallengeMethodOverride() {
		return pkceCodeChallengeMethodOverride;
	}

	public String getClientSecret() {return clientSecret;}

	public List<RoleTransformationConfig> getRoleTransformations() {
		return roleTransformations;
	}

	// Each certificate config builds its domain certificate, and the results are collected into a
	// Set, so entries equal by their equals method count once.
	public Set<OAuth2ClientCertificate> oauth2ClientCertificates() {
		return clientCertificates.stream().map(OAuth2ClientCertificateConfig::createClientCertificate).collect(Collectors.toSet());
	}

	// Bundles the filter flag with the scope strings converted to scope objects, so callers get
	// both halves of the scope rule from one value.
	public AllowedScopes allowedScopes() {
		return new AllowedScopes(filterRequestedScopes, OAuth2Scope.convertToScopeList(allowedScopes));
	}

	// Empty when no JWKS is configured; otherwise the validator comes from the JWKS settings.
	public Optional<JwksSignatureValidator> getJwksSignatureValidator() {
		return Optional.ofNullable(jwksSettings).map(JwksSignatureVerifierSettings::getJwksSignatureValidator);
	}

	// An empty key list gives an empty Optional rather than an empty provider. With two key
	// configs, for example, two public keys are extracted in order and wrapped into one
	// OAuth2ClientPublicKeys.
	public Optional<OAuth2ClientPublicKeyProvider> getClientPublicKeyProvider() {
		return Optional.of(publicKeys)
				.filter(Predicate.not(List::isEmpty))
				.map(l -> l.stream()
						.map(OAuth2ClientPublicKeyConfig::getPublicKey)
						.toList())
				.map(OAuth2ClientPublicKeys::new);
	}

	// Collects every access-token and ID-token extension and the optional back-channel logout into
	// one settings object. Distributed claims are converted first, and the logout URI is parsed
	// and paired with the HTTP client's supplier.
	public OAuth2StaticClientSettings getStaticClientSettings() {
		// The local variables deliberately shadow the raw list fields, which are reached through
		// this.
		Optional<DistributedClaims> accessTokenDistributedClaims = getDistributedClaims(this.accessTokenDistributedClaims);
		Optional<DistributedClaims> idTokenDistributedClaims = getDistributedClaims(this.idTokenDistributedClaims);
		// URI.create throws IllegalArgumentException on a malformed string. orElseThrow relies on
		// validateBackChannelLogoutProperties having rejected a URI without an HTTP client.
		Optional<BackchannelLogoutClientSettings> backChannelLogoutSettings = getBackChannelLogoutUri()
				.map(URI::create)
				.map(backchannelLogoutUri -> new BackchannelLogoutClientSettings(backchannelLogoutUri,
						getHttpClient().orElseThrow()
								.httpClientSupplier()));

		// Custom claim configs and the audience go in unchanged; only the distributed claims and
		// logout settings have been converted.
		return OAuth2StaticClientSettings.builder()
				.accessTokenAudience(accessTokenAudience)
				.accessTokenDistributedClaims(accessTokenDistributedClaims)
				.accessTokenCustomClaimConfigs(accessTokenCustomClaims)
				.idTokenDistributedClaims(idTokenDistributedClaims)
				.idTokenCustomClaims(idTokenCustomClaims)
				.backChannelLogoutSettings(backChannelLogoutSettings)
				.build();
	}

	// An empty config list gives an empty Optional, so the settings can tell no distributed claims
	// apart from an empty set. Each config otherwise becomes a claim holding its claim names and
	// endpoint URL, keeping list order.
	private static Optional<DistributedClaims> getDistributedClaims(List<DistributedClaimConfig> distributedClaims) {
		if (distributedClaims.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new DistributedClaims(
			distributedClaims.stream()
				.map(c -> new DistributedClaim(c.getClaimNames(), c.getEndpointUrl()))
				.toList()
		));
	}

	public List<OpenIdConnectAcrToApplicationIdConfig> getAcrToFlowAppId() {
		return acrToFlowAppId;
	}

	public Optional<ApplicationIdConfig> getFlowApplicationId() {
		return Optional.ofNullable(flowApplicationId);
	}

	// Applies only when more than one public key is configured: each must then carry a key ID, and
	// no ID may repeat. A single key may omit its ID.
	@ConfigurationValidator
	static void validatePublicKeys(
			PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context,
			@SuppressWarnings("unused") Environment valEnv
	) throws ConfigurationException {

		// Reads the effective list from the raw configuration, since validators run on
		// configuration data before any bean is built.
		var publicKeysConfig = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, PUBLIC_KEYS_PROPERTY, env, context);
		if (publicKeysConfig.size() > 1) {
			var keyIds = new HashSet<String>();
			for (var publicKeyConfig : publicKeysConfig) {
				var keyId = StringPropertyValueReader.effectiveStringConfigValue(publicKeyConfig, "keyId", env, context);
				// The exception names the keyId property of the offending key config, so the error
				// is reported on that entry.
				if (keyId == null) {
					throw new PropertyConstraintViolationException("keyId", publicKeyConfig, env, context,
							"The public key ID is required if multiple public keys are configured.");
				}
				// HashSet.add returns false for an ID already seen. For IDs a, b, a, the third
				// entry fails and the message quotes a via the log-safe quoting helper.
				if (!keyIds.add(keyId)) {
					throw new PropertyConstraintViolationException("keyId", publicKeyConfig, env, context,
							"The public key ID %s is repeated.".formatted(LogUtil.logSafeQuote(keyId)));
				}
			}
		}
	}

	// Passes both the custom and distributed access-token property keys, so custom claim names are
	// checked against the distributed claims as well as among themselves.
	@ConfigurationValidator
	public static void validateUniqueAccessTokenCustomClaimNames(
		PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
		@SuppressWarnings("unused") Environment validationEnvironment
	) throws PropertyConfigurationException {

		OAuth2ClaimsUniquenessValidator
				.validateUniqueCustomClaimNames(
						config, env, context,
						ACCESS_TOKEN_CUSTOM_CLAIMS_PROPERTY,
						ACCESS_TOKEN_DISTRIBUTED_CLAIMS_PROPERTY);
	}

	// Checks only the distributed access-token claims among themselves; their overlap with custom
	// claims is covered by the custom-claim validator.
	@ConfigurationValidator
	public static void validateUniqueAccessTokenDistributedClaimNames(
		PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
		@SuppressWarnings("unused") Environment validationEnvironment
	) throws PropertyConfigurationException {

		OAuth2ClaimsUniquenessValidator
						.validateUniqueDistributedClaimNames(
						config, env, context,
						ACCESS_TOKEN_DISTRIBUTED_CLAIMS_PROPERTY);
	}

	// The ID-token counterpart of the access-token check; token types are validated separately, so
	// the same claim name may appear once in each.
	@ConfigurationValidator
	public static void validateUniqueIdTokenCustomClaimNames(
		PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
		@SuppressWarnings("unused") Environment validationEnvironment
	) throws PropertyConfigurationException {

		OAuth2ClaimsUniquenessValidator
				.validateUniqueCustomClaimNames(
						config, env, context,
						ID_TOKEN_CUSTOM_CLAIMS_PROPERTY,
						ID_TOKEN_DISTRIBUTED_CLAIMS_PROPERTY);
	}

	// Checks only the distributed ID-token claims among themselves, mirroring the access-token
	// validator.
	@ConfigurationValidator
	public static void validateUniqueIdTokenDistributedClaimNames(
		PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
		@SuppressWarnings("unused") Environment validationEnvironment
	) throws PropertyConfigurationException {

		OAuth2ClaimsUniquenessValidator
						.validateUniqueDistributedClaimNames(
						config, env, context,
						ID_TOKEN_DISTRIBUTED_CLAIMS_PROPERTY);
	}

	// The URI is optional, so an unset value returns early. A set value must be absolute and carry
	// no fragment; validateIsAbsolute runs first, then validateHasNoFragment.
	@ConfigurationValidator
	public static void validateBackChannelLogoutUri(
			PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context,
			@SuppressWarnings("unused") Environment validationEnvironment
	) throws PropertyConfigurationException {

		String backChannelLogoutUrl = config.getSimplePropertyConfigurationValue(BACK_CHANNEL_LOGOUT_URL_PROPERTY, env, context);
		if (backChannelLogoutUrl == null) {
			return;
		}

		UriPropertyValidator.uriPropertyValidator(BACK_CHANNEL_LOGOUT_URL_PROPERTY, BACK_CHANNEL_LOGOUT_URL_DISPLAY_NAME, config, env, context)
				.validateIsAbsolute()
				.validateHasNoFragment();
	}

	// Keeps the logout URI and HTTP client together: either both are set or neither. The error
	// names the missing property, so it is reported on the field the user must fill in.
	@ConfigurationValidator
	public static void validateBackChannelLogoutProperties(
			PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context,
			@SuppressWarnings("unused") Environment validationEnvironment
	) throws PropertyConfigurationException {

		String backChannelLogoutUrl = config.getSimplePropertyConfigurationValue(BACK_CHANNEL_LOGOUT_URL_PROPERTY, env, context);
		PluginConfiguration httpClient = config.getPluginPropertyConfigurationValue(HTTP_CLIENT_PROPERTY, env, context);

		// A URI without a client would later make getStaticClientSettings fail in orElseThrow, so
		// this case is rejected at configuration time.
		if (backChannelLogoutUrl != null && httpClient == null) {
			throw new PropertyConfigurationException(config, env, context,
					"If a '%s' is configured, a '%s' is also required.".formatted(BACK_CHANNEL_LOGOUT_URL_DISPLAY_NAME, HTTP_CLIENT_DISPLAY_NAME),
					HTTP_CLIENT_PROPERTY);
		} else if (backChannelLogoutUrl == null && httpClient != null) {
			// A client without a URI would never be used, and the message asks for the URI.
			throw new PropertyConfigurationException(config, env, context,
					"If a '%s' is configured, a '%s' is also required.".formatted(HTTP_CLIENT_DISPLAY_NAME, BACK_CHANNEL_LOGOUT_URL_DISPLAY_NAME),
					BACK_CHANNEL_LOGOUT_URL_PROPERTY);
		}

	}

}
