/*
 * Holds the OpenID Connect settings of an SSO flow client on top of the plain OAuth 2.0 client
 * settings: what goes into the authorization request, how the returned ID token is checked, which
 * resources the ID token yields, and where logout redirects. Subclasses supply the endpoint URLs,
 * the end-session endpoint and the ID token signature validator through the abstract methods,
 * while the getters hand the stored values to the rest of the flow. The static methods marked as
 * configuration validators run against the raw plugin configuration rather than an instance. They
 * read each property's effective value by its field name through the value readers and throw a
 * constraint violation naming the offending property.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.application.configuration.claims.ClaimsValidatorConfig;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.oauth2.application.configuration.accountlinking.AccountLinkingSelfServiceConfig;
import com.taldezo.iam.oauth2.application.configuration.accountregistration.AccountRegistrationConfig;
import com.taldezo.iam.oauth2.application.configuration.client.AbstractOAuth2RemoteResourceConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2ClientResourceRequest;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2NoPostLogoutRedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2PostLogoutRedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RequestBuilderConfig;
import com.taldezo.iam.oauth2.application.configuration.logging.OAuth2LoggingSettings;
import com.taldezo.iam.oauth2.domain.model.client.AudienceClaimValidationMethod;
import com.taldezo.iam.oauth2.domain.model.client.OpenIdConnectClaim;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectIdTokenSignatureValidator;
import com.taldezo.iam.oauth2.domain.model.codegrant.PromptValue;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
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
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

public abstract class OpenIDConnectSsoFlowClientSettingsBase extends OAuth2SsoFlowClientSettingsBase {
	/**
	 * Group and display names shared by several property annotations below; they must be
	 * compile-time constants because annotation attributes only accept constant expressions.
	 */
	static final String LOGOUT = "Logout";

	static final String ID_TOKEN = "ID Token";

	static final String CUSTOM_AUDIENCE_CLAIM = "Custom Audience Claim";

	/**
	 * The regex admits printable ASCII except space, double quote and backslash, so each element
	 * holds exactly one scope. For example, "openid profile" as a single element is rejected
	 * because of the space, while "profile" and "email" as two elements pass.
	 */
	@StringListProperty(description = "Scopes to request from the authorization endpoint. "
			+ "The scope 'openid' is always requested."
			+ "<p>Scopes may only contain the following characters: <code>0-9, A-Z, a-z, !, #, $, %, &, ', (, ), *, +, "
			+ "',', -, ., /, :, ;, &lt;, &gt;, =, ?, @, [, ], ^, _, `, {, }, |, ~</code></p>",
		validationRegex = "[\\x21\\x23-\\x5B\\x5D-\\x7E]+",
		optional = true,
		exampleElements = "userinfo")
	@GroupProperty(groupIdentifier = "Authorization Request")
	private List<String> scopesToRequest;

	/**
	 * When left empty the claims validator returns early; when set, each entry is checked for
	 * duplicates within its plugin class and against a parallel acr request in "ACR Values Claim".
	 */
	@PluginListProperty(
		description = "Allows requesting specific claims using the <em>claims</em> parameter as specified by "
			+ "the <a target=\"_blank\" href=\"https://openid.net/specs/openid-connect-core-1_0.html#ClaimsParameter\">"
			+ "OpenID Connect Core Specification</a>. The claims can be requested from the UserInfo Endpoint and/or in "
			+ "the ID Token. <b>Note</b> that support for the claims parameter by authorization servers is optional. "
			+ "<p>If the client wants to validate claims (e.g. returned in the ID Token), "
			+ "\"Additional Claim Validators\" can be configured. <b>Note</b> that the acr claim is "
			+ "validated separately. Refer to the property description of \"Validate ACR Claim\".</p>",
		displayName = CLAIMS_TO_REQUEST_DISPLAY_NAME,
		minElements = 1,
		optional = true)
	@GroupProperty(groupIdentifier = "Authorization Request")
	private List<ClaimRequestConfig> claimsToRequest;
	/**
	 * Must equal the field name above, since the validators look the property up by this string;
	 * rename both together.
	 */
	private static final String CLAIMS_TO_REQUEST_FIELD = "claimsToRequest";
	private static final String CLAIMS_TO_REQUEST_DISPLAY_NAME = "Claims To Request";

	@StringListProperty(
		description = "Authentication Context Class Reference (acr) values to request in order of preference from "
			+ "the authorization server (AS) using the <em>acr_values</em> parameter. The configured values are requested "
			+ "as voluntary claim as specified by the <a target=\"_blank\" "
			+ "href=\"https://openid.net/specs/openid-connect-core-1_0.html#acrSemantics\">OpenID Connect Core Specification</a>. "
			+ "If the AS supports this claim, the performed acr is included in the ID Token as 'acr' claim "
			+ "and validated according to \"Validate ACR Claim\". <b>Note</b> that the AS is not obligated to return the "
			+ "acr claim."
			+ "<p>If the client wants to enforce a certain acr (e.g. to enforce strong authentication), "
			+ "\"Additional Claim Validators\" can be configured to validate if the requested acr is contained in "
			+ "the ID Token. Otherwise the authorization fails.</p>",
		displayName = ACR_VALUES_DISPLAY_NAME,
		minElements = 1,
		optional = true,
		exampleElements = { "loa-1", "loa-2" })
	@GroupProperty(groupIdentifier = "Authorization Request")
	private List<String> acrValuesClaim;
	/**
	 * Must equal the field name of the acr list; validateClaims reads the list through it and
	 * checkIfOnlyOneAcrRequestMethod reports its error on this property.
	 */
	private static final String ACR_VALUES_FIELD = "acrValuesClaim";
	private static final String ACR_VALUES_DISPLAY_NAME = "ACR Values Claim";

	/**
	 * Defaults to true through the annotation; the no-argument constructor alone leaves it false.
	 */
	@BooleanProperty(
		description = "If enabled, a nonce is included in the authorization request and verified against the "
			+ "received ID Token. The nonce is used to associate a client session with an ID Token, and to mitigate "
			+ "replay attacks.",
		defaultValue = "true",
		optional = true)
	@GroupProperty(groupIdentifier = "Authorization Request")
	private boolean includeNonce;

	@BooleanProperty(
		description = "Whether or not the Loginapp should specifically request the currently "
			+ "used language for the user interaction at the authorization server.",
		optional = true,
		defaultValue = "false")
	@GroupProperty(groupIdentifier = "Authorization Request")
	private boolean includeLanguageParameter;

	/**
	 * The annotation bounds the value to zero or more, with zero as the default, so a negative age
	 * can never be configured.
	 */
	@IntegerProperty(
		description = "Maximum age in seconds of a preexisting authenticated session at the authorization server. "
			+ "Forces re-authentication if the authenticated session is older than the specified value. "
			+ "This parameter is only included if the value is greater than 0. "
			+ "To always force authentication, use of the prompt parameter is recommended.",
		displayName = "Max Authentication Age [s]",
		exampleValues = { 900, 3600 },
		defaultValue = 0,
		minValue = 0,
		optional = true)
	@GroupProperty(groupIdentifier = "Authorization Request")
	private int maxAuthenticationAge;

	/**
	 * The annotation restricts the values to the four listed strings and requires them to be
	 * unique; validatePrompt additionally rejects values that PromptValue does not mark as
	 * supported and any combination that includes 'none'.
	 */
	@StringListProperty(
		description = "Prompt parameter value(s) sent during the OpenID Connect Authorization Code Flow. "
			+ "Used to either suppress or force user interaction at the authorization endpoint. "
			+ "If left empty, the prompt parameter will be omitted."
			+ "<p>Available options:</p>"
			+ "<li>none: Suppress all user interaction at the authorization server.</li>"
			+ "<li>login: Force login at the authorization server.</li>"
			+ "<li>consent: Force user consent at the authorization server.</li></ul>"
			+ "<li>select_account: Force the authorization server to prompt the end-user to select a "
			+ "user account.</li></ul>"
			+ "<p><b>Note: </b> If the setting does not match the authorization server policy "
			+ "the authorization process may fail. For example, if user interaction is suppressed "
			+ "but login is required.</p>",
		optional = true,
		displayName = "Send Prompt Parameter",
		unique = true,
		allowedValues = {"none", "login", "consent", "select_account" })
	@GroupProperty(groupIdentifier = "Authorization Request")
	private List<String> prompt;
	/**
	 * Property name used by validatePrompt to read the effective list and to attach its errors.
	 */
	private static final String PROMPT_FIELD = "prompt";

	/**
	 * Entries are read by validateCustomRequestParams, which requires every non-null parameter
	 * name to be distinct.
	 */
	@PluginListProperty(
		description = "Custom authorization request parameters to be sent to the authorization server (AS). This "
			+ "can be used to define otherwise not configurable parameters such as <code>login_hint</code> or "
			+ "<code>display</code> as well as non-standard parameters."
			+ "<p><b>Note:</b> If a parameter is set both using the standard functionality and custom "
			+ "authorization request parameter, the standard parameter will take precedence.</p>",
		displayName = "Custom Request Parameters",
		minElements = 1,
		optional = true)
	@GroupProperty(groupIdentifier = "Authorization Request")
	private List<OpenIdConnectAuthorizationRequestParameterConfig> customAuthorizationRequestParameters;
	private static final String CUSTOM_AUTHORIZATION_REQUEST_PARAMETERS_PROPERTY_NAME =
		"customAuthorizationRequestParameters";

	/**
	 * Optional; the description spells out the fallback comparison used when it is left unset.
	 */
	@StringProperty(description = "Issuer ('iss') claim expected during ID token validation. The "
			+ "issuer ('iss') value is a case-sensitive URL using the https scheme that "
			+ "contains scheme, host, and optionally, port number and path components "
			+ "and no query or fragment components.<br>If not set, "
			+ "the issuer URI in the ID Token is only compared to the host name of the authorization endpoint.",
		optional = true,
		displayName = "Expected Issuer",
		exampleValues = "urn:windows:liveid")
	@GroupProperty(groupIdentifier = ID_TOKEN)
	private String customIssuerClaim;

	/**
	 * Chosen as CUSTOM, this setting makes "Custom Audience Claim" mandatory, which
	 * validateCustomAudClaimSet enforces.
	 */
	@EnumProperty(description = "Audience claim validation method to use for the ID token validation."
		+ "<p> Options:"
		+ "\t<ul>"
		+ "\t<li>STANDARD: Standard audience claim validation as defined in the OpenID Connect Core specification.</li>"
		+ "\t<li>REDIRECT_URL: Compatibility option. The audience claim must be a valid URL and the host must match "
		+ "the host of the redirect URL used by Airlock IAM.</li>"
		+ "\t<li>CUSTOM: Compatibility option. The audience claim must exactly match a custom value "
		+ "supplied by '" + CUSTOM_AUDIENCE_CLAIM + "'.</li> "
		+ "</ul></p>",
		optional = true,
		defaultValue = "STANDARD")
	@GroupProperty(groupIdentifier = ID_TOKEN)
	private AudienceClaimValidationMethod audienceClaimValidationMethod;
	private static final String AUDIENCE_CLAIM_VALIDATION_METHOD_FIELD = "audienceClaimValidationMethod";

	/**
	 * Only required when the audience validation method is CUSTOM; under the other methods an
	 * empty value passes validation.
	 */
	@StringProperty(description = "Custom audience ('aud') claim to use for ID token validation. "
		+ "Some OpenID Connect providers may not adhere to the standard completely "
		+ "and successful ID token validation may therefore require to accept "
		+ "a custom audience ('aud') claim.",
		displayName = CUSTOM_AUDIENCE_CLAIM,
		optional = true,
		exampleValues = { "custom_audience" })
	@GroupProperty(groupIdentifier = ID_TOKEN)
	private String customAudienceClaim;
	private static final String CUSTOM_AUDIENCE_CLAIM_FIELD = "customAudienceClaim";

	/**
	 * Its description cites the display names of both acr request properties, which is why those
	 * names are kept in constants.
	 */
	@BooleanProperty(
		description = "If enabled, acr values being requested by \"" + ACR_VALUES_DISPLAY_NAME + "\" or \""
			+ CLAIMS_TO_REQUEST_DISPLAY_NAME + "\" are validated to be contained in the received ID Token."
			+ "<br/>Validation fails if no acr claim is present or the contained value does not match one of the "
			+ "requested acr values."
			+ "<br/>Validation succeeds if no acr values are requested or the value of the acr claim in the ID Token "
			+ "matches one of the requested acr values."
			+ "<p>Disable to not validate the acr claim. In addition, it is possible to define custom acr validation "
			+ "using \"Additional Claim Validators\".</p>",
		defaultValue = "true",
		displayName = ACR_VALIDATION_DISPLAY_NAME,
		optional = true)
	@GroupProperty(groupIdentifier = ID_TOKEN)
	private boolean enableAcrValidation;
	private static final String ACR_VALIDATION_DISPLAY_NAME = "Validate ACR Claim";

	/**
	 * Configured validators are held here as plugin configs and handed out unchanged by
	 * getAdditionalClaimValidators.
	 */
	@PluginListProperty(description = "List of additional claim validators. Allows to validate the presence and value of specific claims. "
			+ "This can be useful to e.g. validate ID Token claims that were requested in an authorization request."
			+ " See the configuration of \"" + CLAIMS_TO_REQUEST_DISPLAY_NAME + "\" and \"" + ACR_VALUES_DISPLAY_NAME + "\"."
			+ "<p>If any of the validators fail, the ID Token is rejected "
			+ "and authorization fails.</p>",
		displayName = ADDITIONAL_CLAIM_VALIDATORS_DISPLAY_NAME,
		optional = true)
	@GroupProperty(groupIdentifier = ID_TOKEN)
	private List<ClaimsValidatorConfig> additionalClaimValidators;
	private static final String ADDITIONAL_CLAIM_VALIDATORS_DISPLAY_NAME = "Additional Claim Validators";

	/**
	 * Read by checkExactlyOneUsernameResource under ID_TOKEN_RESOURCES_FIELD together with the
	 * base class resource requests.
	 */
	@PluginListProperty(
		description = "List of remote resources that are contained in the OpenID Connect ID token."
			+ " These resources are included into the OAuth 2.0 credential described in Resource Requests.",
		displayName = "ID Token Resources",
		optional = true)
	@GroupProperty(groupIdentifier = "Resource Mappings")
	private List<AbstractOAuth2RemoteResourceConfig> idTokenResources;
	private static final String ID_TOKEN_RESOURCES_FIELD = "idTokenResources";

	/**
	 * Defaults to OAuth2NoPostLogoutRedirectUriConfig, so when the property is omitted, a plugin
	 * of that class is supplied rather than a blank value.
	 */
	@PluginProperty(description = "The URL to which the AS should redirect after a "
		+ "logout has been performed. <p>It is recommended to define this property "
		+ "to ensure a seamless application flow. If not configured, the AS defines "
		+ "how to respond to the logout request.</p>",
		displayName = POST_LOGOUT_REDIRECT_URL_DISPLAY_NAME,
		optional = true,
		defaultValue = OAuth2NoPostLogoutRedirectUriConfig.class)
	@GroupProperty(groupIdentifier = LOGOUT)
	private OAuth2PostLogoutRedirectUriConfig postLogoutRedirectUrl;
	/**
	 * Protected so subclasses can reuse the display name and property name, for example in their
	 * own validators or descriptions.
	 */
	protected static final String POST_LOGOUT_REDIRECT_URL_DISPLAY_NAME = "Post Logout Redirect URL";
	protected static final String POST_LOGOUT_REDIRECT_URL_PROPERTY = "postLogoutRedirectUrl";

	/**
	 * Full constructor: the first twelve arguments belong to the OAuth 2.0 base settings and are
	 * passed straight to super, and the rest fill the OpenID Connect fields one for one.
	 */
	protected OpenIDConnectSsoFlowClientSettingsBase(String clientId, String clientSecret,
													 OAuth2RequestBuilderConfig accessTokenRequestMethod,
													 OAuth2LoggingSettings loggingSettings,
													 boolean enableAccountLinking,
													 String autoLinkExistingUsersContextDataField,
													 AccountRegistrationConfig accountRegistrationConfig,
													 OAuth2ProviderIdentifierConfig providerId,
													 OAuth2RedirectUriConfig clientRedirectURI,
													 List<OAuth2ClientResourceRequest> resourceRequests,
													 AccountLinkingSelfServiceConfig accountLinkingSelfService,
													 RedFlagConfig missingAccountLinkRedFlag,
													 List<ClaimRequestConfig> claimsToRequest,
													 List<String> acrValuesClaim, boolean includeNonce,
													 boolean includeLanguageParameter, int maxAuthenticationAge,
													 List<String> prompt, String customIssuerClaim,
													 AudienceClaimValidationMethod audienceClaimValidationMethod,
													 String customAudienceClaim, boolean enableAcrValidation,
													 List<ClaimsValidatorConfig> additionalClaimValidators,
													 List<String> scopesToRequest,
													 List<AbstractOAuth2RemoteResourceConfig> idTokenResources,
													 OAuth2PostLogoutRedirectUriConfig postLogoutRedirectUrl,
													 List<OpenIdConnectAuthorizationRequestParameterConfig> customAuthorizationRequestParameters) {
		super(clientId, clientSecret, accessTokenRequestMethod, loggingSettings, enableAccountLinking,
			autoLinkExistingUsersContextDataField,
			accountRegistrationConfig, providerId, clientRedirectURI, resourceRequests,
			accountLinkingSelfService, missingAccountLinkRedFlag);
		// The lists are stored as the references passed in, so a caller that changes its list
		// afterwards changes these settings too.
		this.claimsToRequest = claimsToRequest;
		this.acrValuesClaim = acrValuesClaim;
		this.includeNonce = includeNonce;
		this.includeLanguageParameter = includeLanguageParameter;
		this.maxAuthenticationAge = maxAuthenticationAge;
		this.prompt = prompt;
		this.customIssuerClaim = customIssuerClaim;
		this.audienceClaimValidationMethod = audienceClaimValidationMethod;
		this.customAudienceClaim = customAudienceClaim;
		this.enableAcrValidation = enableAcrValidation;
		this.additionalClaimValidators = additionalClaimValidators;
		this.scopesToRequest = scopesToRequest;
		this.idTokenResources = idTokenResources;
		this.postLogoutRedirectUrl = postLogoutRedirectUrl;
		this.customAuthorizationRequestParameters = customAuthorizationRequestParameters;
	}

	/**
	 * Subclasses decide where these endpoint values come from; this class only declares them for
	 * the flow to call.
	 */
	public abstract String getAuthorizationEndpointURL();

	public abstract String getTokenEndpointURL();

	public abstract OpenIDConnectIdTokenSignatureValidator getSignatureValidator();

	/**
	 * Paired with supportsEndSessionEndpoint, which a caller can consult before relying on the
	 * returned URI.
	 */
	public abstract URI getEndSessionEndpoint();

	public abstract boolean supportsEndSessionEndpoint();

	public List<String> getPrompt() {
		return prompt;
	}

	public List<String> getScopesToRequest() {
		return scopesToRequest;
	}

	public boolean isIncludeLanguageParameter() {
		return includeLanguageParameter;
	}

	public int getMaxAuthenticationAge() {
		return maxAuthenticationAge;
	}

	public List<String> getAcrValuesClaim() {
		return acrValuesClaim;
	}

	public List<ClaimRequestConfig> getClaimsToRequest() {
		return claimsToRequest;
	}

	public boolean isIncludeNonce() {
		return includeNonce;
	}

	public List<OpenIdConnectAuthorizationRequestParameterConfig> getCustomAuthorizationRequestParameters() {
		return customAuthorizationRequestParameters;
	}

	public String getCustomIssuerClaim() {
		return customIssuerClaim;
	}

	public String getCustomAudienceClaim() {
		return customAudienceClaim;
	}

	public AudienceClaimValidationMethod getAudienceClaimValidationMethod() {
		return audienceClaimValidationMethod;
	}

	public boolean isEnableAcrValidation() {
		return enableAcrValidation;
	}

	public List<AbstractOAuth2RemoteResourceConfig> getIdTokenResources() {
		return idTokenResources;
	}

	public List<ClaimsValidatorConfig> getAdditionalClaimValidators() {
		return additionalClaimValidators;
	}

	public OAuth2PostLogoutRedirectUriConfig getPostLogoutRedirectUrl() {
		return postLogoutRedirectUrl;
	}

	/**
	 * Registered with the configuration framework through the annotation rather than called
	 * directly, which is why it is flagged as unused.
	 */
	@SuppressWarnings({"unused", "CdiInjectionPointsInspection"})
	@ConfigurationValidator
	static void checkExactlyOneUsernameResource(PluginConfiguration config, ConfigurationEnvironment env,
												ConfigurationContext context, Environment validationEnvironment)
		throws ConfigurationException {
		// Passes the three property names so the shared validator can read the base class resource
		// requests, their contained resources and the ID token resources from the same
		// configuration and apply the check named by the final call.
		OAuth2ResourcesConfigValidator.builder()
			.config(config).env(env).context(context)
			.resourceRequestsField("resourceRequests")
			.containedResourcesField("containedResources")
			.idTokenResourcesField(ID_TOKEN_RESOURCES_FIELD)
			.build().checkExactlyOneUsernameResourceRequestOrIdTokenResource();
	}

	/**
	 * Ensures the CUSTOM audience method cannot be saved without a value to compare against.
	 */
	@SuppressWarnings({"unused", "CdiInjectionPointsInspection"})
	@ConfigurationValidator
	static void validateCustomAudClaimSet(PluginConfiguration config, ConfigurationEnvironment env,
												ConfigurationContext context, Environment validationEnvironment)
		throws ConfigurationException {
		// Reads the effective enum, so a value inherited from the environment or context counts
		// the same as one set directly.
		final AudienceClaimValidationMethod audClaimValidationMethod = EnumPropertyValueReader.effectiveConfigEnum(
			config, AUDIENCE_CLAIM_VALIDATION_METHOD_FIELD, env, context);
		if (AudienceClaimValidationMethod.CUSTOM == audClaimValidationMethod) {
			final String customClaim =
				StringPropertyValueReader.effectiveStringConfigValue(config, CUSTOM_AUDIENCE_CLAIM_FIELD, env, context);
			// Blank covers null, empty and whitespace-only strings; for example, CUSTOM with "  "
			// fails, while STANDARD with an empty claim passes because this branch is skipped.
			if (StringUtils.isBlank(customClaim)) {
				throw new PropertyConstraintViolationException(CUSTOM_AUDIENCE_CLAIM_FIELD, config, env, context,
						"In order to use the custom audience claim validation method a custom claim has to be set.");
			}
		}
	}

	/**
	 * Checks the claims request list for duplicate claims and for acr being requested in two ways
	 * at once.
	 */
	@SuppressWarnings({"unused", "CdiInjectionPointsInspection"})
	@ConfigurationValidator
	static void validateClaims(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
							   Environment validationEnvironment) throws ConfigurationException {
		final List<PluginConfiguration> claimRequestConfig = PluginListPropertyValueReader.
			effectivePluginListPropertyValue(config, CLAIMS_TO_REQUEST_FIELD, env, context);

		// With no claims to request there is nothing to compare, so the acr list is not even read.
		if (CollectionUtils.isEmpty(claimRequestConfig)) {
			return;
		}

		// Read once before the loop, since the same acr list is checked against every claim entry.
		List<String> acrValues = StringListPropertyValueReader.effectiveStringListConfigValue(
			config, ACR_VALUES_FIELD, env, context);

		// Keyed by plugin class name with claim names as values, so a claim may appear once per
		// request kind. Two entries of one class both naming "email" fail, while "email" in two
		// entries of different plugin classes passes.
		HashMultimap<String, String> uniqueClaims = HashMultimap.create();
		for (final PluginConfiguration claimRequest : claimRequestConfig) {

			final String claim = StringPropertyValueReader.effectiveStringConfigValue(
				claimRequest, "claim", env, context);

			// Throws on the first duplicate found, so later entries are not examined.
			checkIfClaimsUnique(config, env, context, uniqueClaims, claim, claimRequest);

			// The acr conflict only exists when acr values are also requested; with an empty acr
			// list, an entry requesting the acr claim is allowed.
			if (CollectionUtils.isNotEmpty(acrValues)) {
				checkIfOnlyOneAcrRequestMethod(config, env, context, claim);
			}
		}
	}

	/**
	 * Rejects custom request parameters that share a name; entries without a name are ignored.
	 */
	@SuppressWarnings({"unused", "CdiInjectionPointsInspection"})
	@ConfigurationValidator
	static void validateCustomRequestParams(PluginConfiguration config, ConfigurationEnvironment env,
											ConfigurationContext context, Environment validationEnvironment)
		throws ConfigurationException {
		final List<PluginConfiguration> requestParameters = PluginListPropertyValueReader
			.effectivePluginListPropertyValue(config, CUSTOM_AUTHORIZATION_REQUEST_PARAMETERS_PROPERTY_NAME, env, context);

		if (CollectionUtils.isEmpty(requestParameters)) {
			return;
		}

		// Names seen so far; the comparison is case-sensitive, so "display" and "Display" both
		// pass.
		final Set<String> requestParams = new HashSet<>();
		for (final PluginConfiguration requestParameter : requestParameters) {

			final String name = StringPropertyValueReader.effectiveStringConfigValue(
				requestParameter, "parameterName",
				env, context);

			// Set.add returns false for a name already present, and the error is reported on the
			// duplicate entry's own parameterName rather than on the list.
			if ((name != null) && !requestParams.add(name)) {
				throw new PropertyConstraintViolationException(
					"parameterName", requestParameter, env, context,
					"There is more than one \"Request Parameter\" with name " + LogUtil.quote(name)
						+ " configured. All names must be distinct."
				);
			}
		}
	}

	/**
	 * Applies two rules in order: every value must be a supported prompt, and 'none' must stand
	 * alone.
	 */
	@SuppressWarnings({"unused", "CdiInjectionPointsInspection"})
	@ConfigurationValidator
	static void validatePrompt(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
							   Environment validationEnvironment) throws PropertyConfigurationException {
		List<String> promptValues = StringListPropertyValueReader.effectiveStringListConfigValue(config, PROMPT_FIELD, env, context);
		// Collects all invalid values before throwing so the message lists them together, for
		// example "Invalid prompt values: a, b".
		List<String> invalidPromptValues = promptValues.stream().filter(p -> !isValidPrompt(p)).collect(Collectors.toList());
		if (!invalidPromptValues.isEmpty()) {
			throw new PropertyConstraintViolationException(PROMPT_FIELD, config, env, context,
				"Invalid prompt values: " + String.join(", ", invalidPromptValues));
		}

		// Reached only once every value is valid; for example, ["none", "login"] fails here, while
		// ["login", "consent"] passes.
		if (promptValues.contains(PromptValue.NONE.getParamValue()) && promptValues.size() > 1) {
			throw new PropertyConstraintViolationException(PROMPT_FIELD, config, env, context,
				"The prompt 'none' can not be combined with other prompt values.");
		}
	}

	/**
	 * A value counts only if it equals, case-sensitively, the parameter value of a PromptValue
	 * constant marked as supported, so "Login" fails and so does the value of any unsupported
	 * constant.
	 */
	private static boolean isValidPrompt(String promptValue) {
		return Stream.of(PromptValue.values())
			.filter(PromptValue::isSupported)
			.anyMatch(p -> p.getParamValue().equals(promptValue));
	}

	/**
	 * Called from validateClaims once per claim entry, and only when acr values are configured.
	 */
	private static void checkIfOnlyOneAcrRequestMethod(PluginConfiguration config, ConfigurationEnvironment env,
													   ConfigurationContext context, final String claim)
		throws PropertyConfigurationException {
		// Compares against the acr claim name defined by OpenIdConnectClaim; the error is attached
		// to the acr values property of the outer configuration, not to the claim entry.
		if (OpenIdConnectClaim.ACR.getClaimName().equals(claim)) {
			throw new PropertyConstraintViolationException(ACR_VALUES_FIELD, config, env, context,
				"It is not allowed to request acr values using " + LogUtil.quote(ACR_VALUES_DISPLAY_NAME) +
					" and additionally request the acr claim using " + LogUtil.quote(CLAIMS_TO_REQUEST_DISPLAY_NAME));
		}
	}

	/**
	 * Records the claim under its entry's plugin class and fails when that class already holds the
	 * same claim name.
	 */
	private static void checkIfClaimsUnique(PluginConfiguration config, ConfigurationEnvironment env,
											ConfigurationContext context, Multimap<String, String> uniqueClaims,
											final String claim, final PluginConfiguration claimConfig)
		throws PropertyConstraintViolationException {
		// Multimap.put on a HashMultimap returns false when the exact key-value pair is already
		// present, which is the duplicate signal used here.
		final boolean isUnique = uniqueClaims.put(claimConfig.getPluginClassName(), claim);
		if (!isUnique) {
			throw new PropertyConstraintViolationException(CLAIMS_TO_REQUEST_FIELD, config, env, context,
				"It is not allowed to request the " + claimConfig.getPluginClassDisplayName() +
					" " + LogUtil.quote(claim) + " multiple times.");
		}
	}

	/**
	 * Sets nothing itself, so until populated every field holds its Java default: null for
	 * objects, false for booleans and 0 for the age. The annotation defaults do not apply here.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public OpenIDConnectSsoFlowClientSettingsBase() {
	}
}
