/*
 * Declares the settings of an OAuth 2.0 Authorization Code Grant as a plugin configuration whose
 * annotated fields become properties. Each property carries a default, a minimum or an optional
 * flag, and is shown in one of the six groups listed in @Groups. Lombok generates the getters,
 * both constructors and the builder. Several getters are written by hand to wrap fields that have
 * no default in Optional, so callers of OAuth2OidcAuthorizationCodeGrantConfig get an empty
 * Optional rather than null for them. A static validator reads effective values by field-name
 * constants and rejects one contradictory combination of scope settings.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2;

import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2DefaultScopesSettingsConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopeTranslatorSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopesSettingsConfig;
import com.taldezo.iam.oauth2.application.configuration.par.OAuth2ParConfig;
import com.taldezo.iam.oauth2.application.configuration.scope.OAuth2ScopeTranslator;
import com.taldezo.iam.oauth2.application.configuration.scopepolicy.ScopePolicyConfig;
import com.taldezo.iam.oauth2.application.configuration.token.AccessTokenFormatConfig;
import com.taldezo.iam.oauth2.application.configuration.token.OAuth2TokenEndpointGrantedScopeProcessorConfig;
import com.taldezo.iam.oauth2.application.configuration.token.OpaqueAccessTokenFormatConfig;
import com.taldezo.iam.oauth2.domain.model.PkceCodeChallengeMethod;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

/**
 * Fields stay non-final because Java requires every final field to be assigned in each
 * constructor, which the generated no-argument constructor does not do; this annotation only
 * silences the resulting warning.
 */
@SuppressWarnings("FieldMayBeFinal")
@Getter
@Groups(groupSequence = {"Authorization Code", "Access Token", "Refresh Token", "User Interface", "Flow Settings",
		"Advanced Settings"}, openGroups = {"Authorization Code", "Access Token", "Refresh Token", "User Interface",
		"Flow Settings"})
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Plugin(displayName = "OAuth 2.0 Authorization Code Grant", description = """
               <p>Configures an OAuth 2.0 Authorization Code Grant.</p>
               <p>The Authorization Code Grant uses the following endpoints:</p>
               <ol>
               <li><tt>/&lt;loginapp-uri&gt;/oauth2/v3/<i>&lt;as-identifier&gt;</i>/authorize</tt> - The Authorize Endpoint</li>
               <li><tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/token</tt> - The Token Endpoint</li>
               </ol>""")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OAuth2AuthorizationCodeGrantConfig
							implements OAuth2OidcAuthorizationCodeGrantConfig {

	// These group names must equal the strings listed in @Groups so that each property lands in a
	// declared group; "Advanced Settings" has no constant and is written out at each of its uses
	// instead.
	protected static final String ACCESS_TOKEN = "Access Token";
	protected static final String AUTHORIZATION_CODE = "Authorization Code";
	protected static final String REFRESH_TOKEN = "Refresh Token";
	protected static final String UI = "User Interface";
	protected static final String FLOW_SETTINGS = "Flow Settings";

	// Primitive int with a default of 90, so an unconfigured grant keeps a code valid for 90
	// seconds; minValue 1 rules out zero or negative lifetimes.
	@IntegerProperty(
		description = "Time in seconds for which an Authorization Code is valid.",
		displayName = "Authorization Code Validity [s]",
		optional = true,
		minValue = 1, defaultValue = 90
	)
	@GroupProperty(groupIdentifier = AUTHORIZATION_CODE)
	private int authorizationCodeExpiresIn;

	// The default is given as the name of a PkceCodeChallengeMethod constant rather than as the
	// enum value itself, since annotation attributes here take strings.
	@EnumProperty(
		description = """
			<p><b>Proof Key for Code Exchange by OAuth 2.0 Public Clients
			(<a target="_blank" href="https://tools.ietf.org/html/rfc7636">RFC 7636</a>)</b></p>
			<p>It is strongly recommended to use PKCE in setups involving native mobile apps
			(see the <a target="_blank" href="https://tools.ietf.org/html/rfc8252">RFC 8252</a>).</p>
			<p>PKCE is always performed if the client starts it; however this property defines the minimum challenge
			hash method necessary and therefore allows to enforce the usage of PKCE.</p>
			<p>If PKCE is required, "plain" should <i>only</i> be used if a legacy client doesn't support S256.</p>
			<p>The value configured here applies to all clients, however, it's possible to override it in the
			configuration of each static client. </p>
			<p><b>Background on PKCE:</b><br/>
			OAuth 2.0 public clients utilizing the Authorization Code Grant are susceptible to the Authorization Code
			interception attack. PKCE helps to mitigate this risk through the use of Proof Key for Code Exchange
			(pronounced "pixy").</p>
			<p>This extension utilizes a dynamically created cryptographic random key called "code verifier". A unique
			code verifier is created for every authorization request, and its transformed value, called "code challenge",
			is sent to the authorization server to obtain the Authorization Code. The Authorization Code obtained is later
			sent to the token endpoint with the "code verifier", which allows the server to verify the possession of the
			"code verifier" before issuing an Access Token.</p>""",
		displayName = "PKCE Code Challenge Method",
		optional = true,
		defaultValue = "PKCE_NOT_ENFORCED"
	)
	@GroupProperty(groupIdentifier = AUTHORIZATION_CODE)
	private PkceCodeChallengeMethod pkceCodeChallengeMethod;

	// No default is declared, so this stays null when PAR is not configured; callers see it only
	// through the Optional getter further down.
	@PluginProperty(
		description =
			"<p>Configures the Pushed Authorization Requests (PAR) endpoint.</p>\n" +
			"<p>If configured, IAM will provide an endpoint that allows starting an authentication flow with PAR.</p>\n",
		optional = true
	)
	@GroupProperty(groupIdentifier = AUTHORIZATION_CODE)
	private OAuth2ParConfig pushedAuthorizationRequests;

	// Primitive boolean defaulting to false, so refreshing keeps earlier Access Tokens valid
	// unless this is enabled.
	@BooleanProperty(
		description = "Indicates whether Access Tokens issued together with a Refresh Token should be invalidated " +
					  "when said Refresh Token is used.",
		optional = true,
		defaultValue = "false"
	)
	@GroupProperty(groupIdentifier = ACCESS_TOKEN)
	private boolean invalidateOldAccessTokensOnRefresh;

	// The default of 180 seconds is three minutes, and the example 3600 is one hour; minValue 1
	// keeps the lifetime positive.
	@IntegerProperty(
		description = """
			<p>Time in seconds for which an Access Token is valid.</p>
			<p><b>Security Warning:</b> a very long Access Token validity is not recommended. If long-lasting access is
			required and acceptable from a security perspective, consider increasing the Refresh Token validity instead.</p>""",

		displayName = "Access Token Validity [s]",
		exampleValues = {180, 3600},
		optional = true,
		minValue = 1,
		defaultValue = 180
	)
	@GroupProperty(groupIdentifier = ACCESS_TOKEN)
	private int accessTokenExpiresIn;

	// Defaults to false, so unless enabled an Access Token can be presented any number of times
	// within its validity.
	@BooleanProperty(
		description = """
			<p>Indicates whether an Access Token is valid only for a single request.</p>
			<p>When enabled, any Access Token may only be used once
			for example in resource requests, authentications using one-shot, or when used as bearer tokens in REST calls.</p>
			""",
		optional = true,
		defaultValue = "false"
	)
	@GroupProperty(groupIdentifier = ACCESS_TOKEN)
	private boolean singleUseAccessTokens;

	// The default is a class literal rather than a value, so when nothing is configured the
	// framework is pointed at OpaqueAccessTokenFormatConfig while the field keeps the broader
	// AccessTokenFormatConfig type.
	@PluginProperty(
		description =
			"""
			<p>Defines the format and structure of the issued OAuth 2.0 Access Tokens.</p>
			<p>Tokens will be persisted in the token persister regardless of their format and therefore can be revoked
			at any time. Changing the format will <b>not</b> result in an invalidation of existing tokens.</p>""",
		optional = true,
		defaultValue = OpaqueAccessTokenFormatConfig.class
	)
	@GroupProperty(groupIdentifier = ACCESS_TOKEN)
	private AccessTokenFormatConfig accessTokenFormat;
	// Public constant holding this property's field name so other code can refer to it as text; it
	// must be renamed together with the field above.
	public static final String ACCESS_TOKEN_FORMAT_FIELD = "accessTokenFormat";

	// Defaults to true, so Refresh Tokens are issued unless an administrator turns this off.
	@BooleanProperty(
		description = "Indicates whether Refresh Tokens are generated.",
		optional = true,
		defaultValue = "true"
	)
	@GroupProperty(groupIdentifier = REFRESH_TOKEN)
	private boolean generateRefreshToken;

	// The default of 900 seconds is fifteen minutes, five times the 180-second Access Token
	// default, so a client can refresh several times before the Refresh Token runs out.
	@IntegerProperty(
		description =
			"<p>Time in seconds for which a Refresh Token is valid.</p>\n" +
			"<p><b>Security Warning:</b> Only consider a very long Refresh Token validity if this is acceptable from a security perspective.</p>",
		displayName = "Refresh Token Validity [s]",
		minValue = 1,
		exampleValues = {900, 3600},
		optional = true,
		defaultValue = 900
	)
	@GroupProperty(groupIdentifier = REFRESH_TOKEN)
	private int refreshTokenExpiresIn;

	// Holds the field name of refreshTokenExpiresIn as text and must stay equal to it.
	private static final String REFRESH_TOKEN_EXPIRES_IN = "refreshTokenExpiresIn";

	// Defaults to true, so by default a successful refresh leaves only the newly issued Refresh
	// Token valid for the session.
	@BooleanProperty(
		description =
			"<p>Indicates whether Refresh Tokens are only valid for a single refresh request.</p>\n" +
			"<p>When enabled, all other Refresh Tokens of the current OAuth 2.0 session will be invalidated on\n" +
			"successful refresh. This ensures that the Refresh Token issued during the current refresh is the only\n" +
			"valid Refresh Token for this OAuth 2.0 session.</p>",
		optional = true,
		defaultValue = "true"
	)
	@GroupProperty(groupIdentifier = REFRESH_TOKEN)
	private boolean singleUseRefreshTokens;

	// Holds the field name of singleUseRefreshTokens as text and must stay equal to it.
	private static final String SINGLE_USE_REFRESH_TOKEN_FIELD = "singleUseRefreshTokens";


	// Boxed Integer with no default, so null means no grace period at all; once set it is at least
	// 1, for example 120 gives two minutes.
	@IntegerProperty(
		description = """
					  <p>The time in seconds during which a single use Refresh Token can still be used after completing a
					  successful refresh. Only relevant if 'Single Use Refresh Tokens' is enabled. If a Refresh Token is used
					  to obtain several new token pairs, only the most recent new token pair is valid.</p>
					  <p><b>Warning: This option has security impact!</b></p>
					  <p>Configuring a grace period weakens the single use property of Refresh Tokens. If a grace period is not
					  strictly necessary, it is not recommended to use this option.</p>
					  <p>This option may be used if the client can be unreachable so that the refresh response never reaches the
					  client (e.g. mobile apps losing connection). Normally, the Refresh Token is invalidated in this case, leaving
					  the client without valid tokens.</p>
					  <p>By configuring a grace period, such a client is able to reuse an already used Refresh Token within the
					  configured time (called grace period) as long as the previously issued new tokens have not been used.</p>""",
		optional = true,
		minValue = 1,
		exampleValues = {10, 120, 600},
		displayName = "Grace Period [s]"
	)
	@GroupProperty(groupIdentifier = REFRESH_TOKEN)
	private Integer gracePeriod;
	// Holds the field name of gracePeriod as text, for lookups by name.
	private static final String GRACE_PERIOD_FIELD = "gracePeriod";
	// Written by hand so Lombok skips its own getter for this field; the nullable Integer is
	// returned as Optional, empty when no grace period is configured.
	@Override
	public Optional<Integer> getGracePeriod() {
		return Optional.ofNullable(gracePeriod);
	}

	// Hand-written getter that Lombok does not override; returns an empty Optional when no PAR
	// endpoint is configured.
	@Override
	public Optional<OAuth2ParConfig> getPushedAuthorizationRequests() {
		return Optional.ofNullable(pushedAuthorizationRequests);
	}

	// No default is declared, so null here stands for starting the default authentication flow;
	// client-level overrides are applied elsewhere.
	@PluginProperty(
		description = """
					  Specifies the application ID of the authentication flow to start for every authorization request to this authorization server.<br>
					  When left empty, the default authentication flow is started.
					  The Application ID configured here for all clients can be overridden for individual clients in the corresponding client configuration (static clients only).
					  """,
		displayName = "Flow Application ID",
		optional = true
	)
	@GroupProperty(groupIdentifier = FLOW_SETTINGS)
	private ApplicationIdConfig flowApplicationId;

	// Wraps the nullable field in Optional so callers test for presence instead of null.
	@Override
	public Optional<ApplicationIdConfig> getFlowApplicationId() {
		return Optional.ofNullable(flowApplicationId);
	}

	// A compile-time constant, which is what allows it to serve as the displayName attribute of
	// the annotation below.
	private static final String SCOPE_FILTERING_DISPLAY_NAME = "Scope Filtering";
	// Like accessTokenFormat, the default is a class literal, OAuth2DefaultScopesSettingsConfig,
	// while the field is declared as OAuth2ScopesSettingsConfig.
	@PluginProperty(
		description = """
					  Configures the scope filtering applied by the configured "OAuth 2.0 Consent Step" before presenting them to the user to be granted/denied on the consent page.<br>\
					  This filtering takes place after processing the requested scopes (using "Scope Policy" and any allowed scopes of the client).<br>\
					  When not configured explicitly, all requested scopes must be covered by a persistent user role or an acquired flow tag.""",
		displayName = SCOPE_FILTERING_DISPLAY_NAME,
		optional = true,
		defaultValue = OAuth2DefaultScopesSettingsConfig.class
	)
	@GroupProperty(groupIdentifier = FLOW_SETTINGS)
	private OAuth2ScopesSettingsConfig scopeFiltering;

	// Unlike the neighbouring getters, this one returns the field directly rather than an
	// Optional, matching the interface's non-Optional return type for this property.
	@Override
	public OAuth2ScopesSettingsConfig getScopeFiltering() {
		return scopeFiltering;
	}

	// No default, so null means no consent page, and requested scopes that pass Scope Filtering
	// are granted automatically.
	@PluginProperty(
		description = """
					  <p>If configured, enables displaying a consent page to the user to accept or refuse certain requested scopes.</p>\
					  <p>For "Local Consent", all requested scopes allowed by "Scope Filtering" can be granted by the "Consent Step".</p>\
					  <p>For "Remote Consents", the user is redirected to the configured remote consent URL to confirm OAuth 2.0 scopes at a third party.</p>\
					  <p>If nothing is configured, all requested scopes allowed by "Scope Filtering" are automatically granted and no page is displayed.</p>""",
		optional = true
	)
	@GroupProperty(groupIdentifier = UI)
	private OAuth2ConsentConfig consent;
	// Public constant holding this property's field name; it must stay equal to consent.
	public static final String CONSENT_FIELD = "consent";

	// Returns an empty Optional when no consent configuration is set.
	@Override
	public Optional<OAuth2ConsentConfig> getConsent() {
		return Optional.ofNullable(consent);
	}

	// Declared as OAuth2ScopeTranslator while the getter returns OAuth2ScopeTranslatorSpec; the
	// getter compiles only because the former is assignable to the latter.
	@PluginProperty(
		description = """
					  <p>Translator to convert (technical) local scopes to human-readable strings.</p>
					  <p>This allows for multi-language, user-friendly explanations of the different access rights.</p>
					  <p>Does not translate remote scopes.</p>""",
        optional = true
	)
	@GroupProperty(groupIdentifier = UI)
	private OAuth2ScopeTranslator scopeTranslator;

	// Optional.ofNullable infers OAuth2ScopeTranslatorSpec from the return type and accepts the
	// narrower field; it returns empty when no translator is configured.
	@Override
	public Optional<OAuth2ScopeTranslatorSpec> getScopeTranslator() {
		return Optional.ofNullable(scopeTranslator);
	}

	// Defaults to true; turning it off only works for clients with exactly one registered
	// redirect_uri, because with two or more the right one cannot be chosen.
	@BooleanProperty(
		description =
			"""
			<p>Indicates whether the <code>redirect_uri</code> parameter is mandatory in OAuth 2.0 requests from the client.</p>
			<p><b>Caution:</b> When the <code>redirect_uri</code> is not mandatory, only clients having exactly one
			registered <code>redirect_uri</code> will be able to login, otherwise the correct value cannot be determined.</p>""",
		optional = true,
		defaultValue = "true"
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean requireRedirectURI;

	// The field is used as an enum: the validator below reads it as Enum<ScopePolicyConfig> and
	// compares it to a constant, and the default names the SCOPES_MANDATORY constant.
	@EnumProperty(
		description =
			"""
			<p>The scope policy defines how the requested scopes are validated and processed (before they are used for scope consent or scope filtering).</p>\
			<p>Depending on the selected policy, the following rules apply:</p>\
			<ul><li><tt>Scopes Mandatory</tt>: It is mandatory for the client to request at least one scope, otherwise the request is denied. \
			<ul><li>For static clients for which 'Filter Requested Scopes' is enabled: the requested scopes are filtered against the client's allowed scopes and if the client has \
			    no allowed scopes, this is treated as if the client has not requested any scopes at all.</li>\
			<li>For static clients for which 'Filter Requested Scopes' is disabled: the requested scopes are not filtered (i.e. all scopes are allowed to be requested).</li>\
			<li>For persisted clients, the allowed scopes to request are stored per client and it can be configured there what the effect of an empty list of allowed scopes is.</li></ul></li>\
			<li><tt>Empty Scopes Allowed</tt>: It is optional for the client to request scopes.<br>If scopes are requested:<br>\
			<ul><li>For static clients for which 'Filter Requested Scopes' is enabled: the requested scopes are filtered against the client's allowed scopes and if the client has \
			    no allowed scopes, this is treated as if the client has not requested any scopes at all.</li>\
			<li>For static clients for which 'Filter Requested Scopes' is disabled: the requested scopes are not filtered (i.e. all scopes are allowed to be requested).</li>\
			<li>For persisted clients, the allowed scopes to request are stored per client and it can be configured there what the effect of an empty list of allowed scopes is.</li></ul></li>\
			<li><tt>Always Overwrite Scopes</tt>: The scopes requested by the client are ignored and replaced by the default scopes of the client. If the client has no default scopes, this is treated as if the client has not requested any scopes at all.<br>\
			With this policy, the 'Filter Requested Scopes' flag of static clients is ignored.</li>\
			<li><tt>Empty Scopes Overwritten</tt>: When the client does not request any scopes, the request is treated as if the default scopes of this client were requested.<br>\
			If scopes are requested:<br>\
			<ul><li>For static clients for which 'Filter Requested Scopes' is enabled: the requested scopes are filtered against the client's allowed scopes and if the client has \
			    no allowed scopes, this is treated as if the client has not requested any scopes at all.</li>\
			<li>For static clients for which 'Filter Requested Scopes' is disabled: the requested scopes are not filtered (i.e. all scopes are allowed to be requested).</li>\
			<li>For persisted clients, the allowed scopes to request are stored per client and it can be configured there what the effect of an empty list of allowed scopes is.</li></ul></li></ul>""",
		displayName = "Scope Policy",
		optional = true,
		defaultValue = "SCOPES_MANDATORY"
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private ScopePolicyConfig scopePolicy;
	// Name used by the validator to read the effective scope policy; it must equal the field name
	// scopePolicy.
	private static final String SCOPE_POLICY_FIELD = "scopePolicy";
	// Holds the same label as the displayName given to scopePolicy above.
	private static final String SCOPE_POLICY_DISPLAY_NAME = "Scope Policy";

	// Defaults to false, which together with the default policy SCOPES_MANDATORY passes validation
	// because the validator checks only the EMPTY_SCOPES_ALLOWED policy.
	@BooleanProperty(
		description =
			"<p>Indicates if Access / Refresh Tokens and Authorization Codes with no scopes may be issued.</p>" +
			"<p>If set to false, no tokens are issued when there are no scopes; instead the authorization server returns an 'access denied' response.</p>" +
			"<p><b>Notice:</b> 'No scopes' can be caused by the client not requesting any scopes, the configured scope policy " +
			"(especially in combination with 'Filter Requested Scopes' enabled and empty 'Allowed/Default Scopes'), the scope processors " +
			"or when the user just denies all scopes.</p>",
		optional = true,
		defaultValue = "false",
		displayName = "Allow Issuing Tokens With No Scope"
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean allowEmptyScope;
	// Used both to read the flag's effective value and to name the property blamed when validation
	// fails.
	private static final String ALLOW_EMPTY_SCOPE_FIELD = "allowEmptyScope";
	// The validator's error message uses this label, while the annotation above repeats the same
	// text as a literal, so keep the two equal.
	private static final String ALLOW_EMPTY_SCOPE_DISPLAY_NAME = "Allow Issuing Tokens With No Scope";

	// No default is declared; the validator reads the effective list and treats an empty one as
	// offering no scope to fall back on.
	@StringListProperty(
		description = """
					  A list of technical scopes that the user doesn't have to grant explicitly.
					  Each scope listed here will always be granted by IAM implicitly.
					  These scopes apply to all clients. Each statically configured client can also extend this list individually.
					  Always Granted Scopes are never persisted, even if a Consent Storage Repository is configured.
					  """,
		optional = true,
		exampleElements = {"customer", "employee"}
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private List<String> alwaysGrantedScopes;
	// Name used by the validator to read alwaysGrantedScopes; it must equal that field name.
	private static final String ALWAYS_GRANTED_SCOPES_FIELD = "alwaysGrantedScopes";

	// The list order matters because the processors run in the configured order, and a scope
	// survives only if every processor allows it.
	@PluginListProperty(
		description = """
					  <p>Allows to further restrict the granted scopes before issuing the tokens.</p>\
					  <p>The processors will be applied in the configured order and only scopes allowed by all processors may be granted.</p>\
					  <p>If not configured, all granted scopes are assigned to all tokens.</p>\
					  <p><b>Notice:</b> the scope processors are applied after the configured Scope Policy and thus have \
					  no influence on whether the requested scopes are allowed.</p>""",
		optional = true
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private List<OAuth2TokenEndpointGrantedScopeProcessorConfig> grantedScopeProcessors;

	// Static and run by the plugin framework on a raw PluginConfiguration, so instead of reading
	// fields it fetches each value by field name through the value readers, using the same env and
	// context.
	@ConfigurationValidator
	public static void validateScopePolicy(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
		// Reads the effective policy as an enum value, which the identity comparison below relies
		// on; the same effective-value reading is done for the flag and the list.
		Enum<ScopePolicyConfig> scopePolicy = EnumPropertyValueReader.effectiveConfigEnum(config, SCOPE_POLICY_FIELD, env, context);
		boolean issueTokenWithEmptyScope = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, ALLOW_EMPTY_SCOPE_FIELD, env, context);
		List<String> alwaysGrantedScopes = StringListPropertyValueReader.effectiveStringListConfigValue(config,
			ALWAYS_GRANTED_SCOPES_FIELD, env, context);

		// Throws only when all three hold. Example: policy EMPTY_SCOPES_ALLOWED, allowEmptyScope
		// false and no always-granted scopes fails, because a request without scopes passes the
		// policy but would then be refused for having no scope. Adding "customer" to
		// alwaysGrantedScopes, or setting the flag to true, makes the check pass.
		if (ScopePolicyConfig.EMPTY_SCOPES_ALLOWED == scopePolicy && !issueTokenWithEmptyScope && alwaysGrantedScopes.isEmpty()) {
			// The violation is attached to the Allow Issuing Tokens property, since enabling it is
			// one way to resolve the conflict; the message names it by its display name.
			throw new PropertyConstraintViolationException(
				ALLOW_EMPTY_SCOPE_FIELD,
				config,
				env,
				context,
				"Scope Policy 'Empty Scopes Allowed' requires '" + ALLOW_EMPTY_SCOPE_DISPLAY_NAME + "' to be enabled.");
		}
	}


}
