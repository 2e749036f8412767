/*
 * Declares the settings for an OpenID Connect authorization server's Authorization Code and Hybrid
 * flows as plugin configuration: each annotated field becomes an editable property with a group, a
 * default and constraints, and Lombok generates the constructors, builder and most getters. The
 * hand-written getters wrap settings that may be left unset in Optional. The two hybrid-flow token
 * formats are reported only while the hybrid flow is switched on. Two static validators check
 * rules that span several properties, reading them from the raw PluginConfiguration by field-name
 * strings, so the private name constants must stay equal to the field names they point at.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2;

import com.taldezo.iam.login.application.configuration.oauth2.OpenIdConnectAcrToApplicationIdConfig;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2DefaultScopesSettingsConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopeTranslatorSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopesSettingsConfig;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectLoginHintFlowConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.OpenIdConnectIdTokenConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.signature.OpenIDConnectIDTokenNoSignatureSigner;
import com.taldezo.iam.oauth2.application.configuration.par.OAuth2ParConfig;
import com.taldezo.iam.oauth2.application.configuration.scope.OAuth2ScopeTranslator;
import com.taldezo.iam.oauth2.application.configuration.scopepolicy.ScopePolicyConfig;
import com.taldezo.iam.oauth2.application.configuration.token.AccessTokenFormatConfig;
import com.taldezo.iam.oauth2.application.configuration.token.JwtAccessTokenFormatConfig;
import com.taldezo.iam.oauth2.application.configuration.token.JwtAccessTokenNoSignature;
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
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;

import java.util.List;
import java.util.Optional;

/**
 * Configuration of the Authorization Code and Hybrid flows.
 */
@Plugin(displayName = "OIDC Authorization Code / Hybrid Flow",
        description = "<p>Configures OpenID Connect Authorization Code and optionally Hybrid Flows.</p>\n"
        + "<p>The Authorization Code and Hybrid Flows use the following endpoints:</p>\n"
        + "<ol>\n"
        + "<li><tt>/&lt;loginapp-uri&gt;/oauth2/v3/<i>&lt;as-identifier&gt;</i>/authorize</tt> - "
        + "The Authorize Endpoint</li>\n"
        + "<li><tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>"
        + "/token</tt> - The Token Endpoint</li>\n"
        + "</ol>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Groups(groupSequence = {
        OpenIdConnectAuthorizationCodeGrantConfig.AUTHORIZATION_CODE,
        OpenIdConnectAuthorizationCodeGrantConfig.ACCESS_TOKEN,
        OpenIdConnectAuthorizationCodeGrantConfig.REFRESH_TOKEN,
        OpenIdConnectAuthorizationCodeGrantConfig.ID_TOKEN,
        OpenIdConnectAuthorizationCodeGrantConfig.HYBRID_FLOW,
        OpenIdConnectAuthorizationCodeGrantConfig.UI,
        OpenIdConnectAuthorizationCodeGrantConfig.FLOW_SETTINGS,
        "Advanced Settings"
}, openGroups = {
        OpenIdConnectAuthorizationCodeGrantConfig.AUTHORIZATION_CODE,
        OpenIdConnectAuthorizationCodeGrantConfig.ACCESS_TOKEN,
        OpenIdConnectAuthorizationCodeGrantConfig.REFRESH_TOKEN,
        OpenIdConnectAuthorizationCodeGrantConfig.UI,
        OpenIdConnectAuthorizationCodeGrantConfig.FLOW_SETTINGS
})
@lombok.NoArgsConstructor
@lombok.AllArgsConstructor
@lombok.Getter
@lombok.Builder
public final class OpenIdConnectAuthorizationCodeGrantConfig implements OAuth2OidcAuthorizationCodeGrantConfig {

    // Group identifier shared by the @Groups sequence on the class and by every @GroupProperty
    // below; the same string links a property to its group, so a typo in one place would leave a
    // property in a separate group.
    static final String AUTHORIZATION_CODE = "Authorization Code";
    // Seconds an authorization code stays usable; the property declares a minimum of 1, so zero
    // and negative values are not valid input. The annotation default of 90 belongs to the plugin
    // metadata only: an instance made with the Lombok builder without setting this field holds the
    // Java default 0.
    @GroupProperty(groupIdentifier = AUTHORIZATION_CODE)
    @IntegerProperty(displayName = "Authorization Code Validity [s]",
            optional = true,
            defaultValue = 90,
            minValue = 1,
            description = "Time in seconds for which an Authorization Code is valid.")
    private int authorizationCodeExpiresIn;
    // The minimum code challenge method the server demands. The default is given as the enum
    // constant's name, so renaming PKCE_NOT_ENFORCED in PkceCodeChallengeMethod means changing
    // this string as well.
    @GroupProperty(groupIdentifier = AUTHORIZATION_CODE)
    @EnumProperty(optional = true,
            displayName = "PKCE Code Challenge Method",
            description = "<p><b>Proof Key for Code Exchange by OAuth 2.0 Public Clients "
                    + "(<a target=\"_blank\" href=\"https://tools.ietf.org/html/rfc7636\">RFC 7636</a>)</b></p>"
                    + "<p>It is strongly recommended to use PKCE in setups involving native mobile apps "
                    + "(see the <a target=\"_blank\" href=\"https://tools.ietf.org/html/rfc8252\">RFC 8252</a>)."
                    + "</p><p>PKCE is always performed if the client starts it; however this property defines the "
                    + "minimum challenge hash method necessary and therefore allows to enforce the usage of PKCE.</p>"
                    + "<p>If PKCE is required, \"plain\" should <i>only</i> be used if a legacy client doesn't "
                    + "support S256.</p>"
                    + "<p>The value configured here applies to all clients, however, it's possible to override it in "
                    + "the configuration of each static client. </p>"
                    + "<p><b>Background on PKCE:</b><br/>"
                    + "OAuth 2.0 public clients utilizing the Authorization Code Grant are susceptible to the "
                    + "Authorization Code interception attack. PKCE helps to mitigate this risk through the use of "
                    + "Proof Key for Code Exchange.</p>"
                    + "<p>This extension utilizes a dynamically created cryptographic random key called "
                    + "\"code verifier\". A unique code verifier is created for every authentication request, and its "
                    + "transformed value, called \"code challenge\", is sent to the authorization server to obtain "
                    + "the Authorization Code. The Authorization Code obtained is later sent to the token endpoint "
                    + "with the \"code verifier\", which allows the server to verify the possession of the "
                    + "\"code verifier\" before issuing an Access Token.</p>",
            defaultValue = "PKCE_NOT_ENFORCED")
    private PkceCodeChallengeMethod pkceCodeChallengeMethod;
    // Has no default, so it stays null when not configured; callers reach it through
    // getPushedAuthorizationRequests, which turns that null into an empty Optional.
    @GroupProperty(groupIdentifier = AUTHORIZATION_CODE)
    @PluginProperty(optional = true,
            description = "<p>Configures the Pushed Authorization Requests (PAR) endpoint.</p>\n"
                    + "<p>If configured, IAM will provide an endpoint that allows starting OpenID Connect "
                    + "Authorization Code\n and/or Hybrid Flows with PAR.</p>\n")
    private OAuth2ParConfig pushedAuthorizationRequests;
    // Plain boolean, so an unset value reads as false both from the annotation default and from
    // the Java default.
    @GroupProperty(groupIdentifier = ACCESS_TOKEN)
    @BooleanProperty(optional = true,
            defaultValue = "false",
            description = "<p>Indicates whether Access Tokens issued together with a Refresh Token should be "
                    + "invalidated when said Refresh Token is used.</p>\n<p>Notice that in a Hybrid Flow, the Access "
                    + "Token issued directly via the fragment has no corresponding Refresh Token.\nTherefore it will "
                    + "never be invalidated when any Refresh Token is used to perform an Access Token refresh.</p>\n")
    private boolean invalidateOldAccessTokensOnRefresh;
    // Seconds an access token from the token endpoint is valid; the hybrid flow has its own value
    // in hybridFlowAccessTokenExpiresIn, so changing this one does not affect fragment-issued
    // tokens.
    @GroupProperty(groupIdentifier = ACCESS_TOKEN)
    @IntegerProperty(optional = true,
            displayName = "Access Token Validity [s]",
            minValue = 1,
            defaultValue = 180,
            exampleValues = {180, 3600},
            description = "<p>Time in seconds for which an Access Token is valid.</p>\n"
                    + "<p><b>Security Warning:</b> a very long Access Token validity is not recommended. If long-lasting"
                    + " access is\nrequired and acceptable from a security perspective, consider increasing the "
                    + "Refresh Token validity instead.</p>")
    private int accessTokenExpiresIn;
    // Applies to access tokens from both the token endpoint and the hybrid flow, unlike most
    // hybrid settings below, which have separate fields.
    @GroupProperty(groupIdentifier = ACCESS_TOKEN)
    @BooleanProperty(optional = true,
            defaultValue = "false",
            description = "<p>Indicates whether an Access Token is valid only for a single request.</p>\n"
                    + "<p>When enabled, any Access Token (including Access Tokens issued by a Hybrid Flow) may only "
                    + "be used once\nfor example in resource requests, authentications using one-shot, or when used "
                    + "as bearer tokens in REST calls.</p>\n")
    private boolean singleUseAccessTokens;
    // Defaults to the opaque format when configured through the plugin framework. Lombok's plain
    // getter returns the field as stored, so an instance built without it returns null here rather
    // than an Optional.
    @GroupProperty(groupIdentifier = ACCESS_TOKEN)
    @PluginProperty(optional = true,
            defaultValue = OpaqueAccessTokenFormatConfig.class,
            description = "Defines the format and structure of the issued OAuth 2.0 Access Tokens.</p>"
                    + "Tokens will be persisted in the token persister regardless of their format and therefore "
                    + "can be revoked at any time.</p>"
                    + "Changing the format will <b>not</b> result in an invalidation of existing tokens."
    )
    private AccessTokenFormatConfig accessTokenFormat;
    // Public name of the accessTokenFormat field for lookups by property name; it has to match the
    // field name exactly.
    public static final String ACCESS_TOKEN_FORMAT_FIELD = "accessTokenFormat";
    // The annotation default is true, but the Java default of a boolean is false. So a
    // Lombok-built instance that never sets this field turns refresh token generation off, while a
    // plugin configuration that omits it turns it on.
    @GroupProperty(groupIdentifier = REFRESH_TOKEN)
    @BooleanProperty(optional = true,
            defaultValue = "true",
            description = "Indicates whether Refresh Tokens are generated.")
    private boolean generateRefreshToken;
    // Seconds a refresh token is valid; like the other validities it declares a minimum of 1.
    @GroupProperty(groupIdentifier = REFRESH_TOKEN)
    @IntegerProperty(optional = true,
            displayName = "Refresh Token Validity [s]",
            minValue = 1,
            exampleValues = {900, 3600},
            defaultValue = 900,
            description = "<p>Time in seconds for which a Refresh Token is valid.</p>\n"
                    + "<p><b>Security Warning:</b> Only consider a very long Refresh Token validity if this is "
                    + "acceptable from a security perspective.</p>")
    private int refreshTokenExpiresIn;
    // Holds the refreshTokenExpiresIn field name for lookups by property name; keep it equal to
    // the field name.
    private static final String REFRESH_TOKEN_EXPIRES_IN = "refreshTokenExpiresIn";
    // Defaults to true in the annotation; gracePeriod only relaxes this rule, so the two must be
    // read together.
    @GroupProperty(groupIdentifier = REFRESH_TOKEN)
    @BooleanProperty(optional = true,
            defaultValue = "true",
            description = "Indicates whether Refresh Tokens are only valid for a single refresh request."
                    + "<p>When enabled, all other Refresh Tokens of the current OAuth 2.0 session will be "
                    + "invalidated on successful refresh. This ensures that the Refresh Token issued during the "
                    + "current refresh is the only valid Refresh Token for this OAuth 2.0 session.")
    private boolean singleUseRefreshTokens;
    // Declared as Integer rather than int so that "not configured" can be told apart from a
    // number. getGracePeriod maps null to an empty Optional, and since the minimum is 1, leaving
    // the property out is the only way to have no grace period.
    @GroupProperty(groupIdentifier = REFRESH_TOKEN)
    @IntegerProperty(optional = true,
            displayName = "Grace Period [s]",
            exampleValues = {10, 120, 600},
            minValue = 1,
            description = "<p><b>This option has security impact!</b> Configuring a grace period weakens the single "
                    + "use property of Refresh Tokens. "
                    + "If a grace period is not strictly necessary, it is not recommended to use this option.</p>"
                    + "<p>This is only relevant if 'Single Use Refresh Tokens' is enabled: time in seconds during which"
                    + " a single use Refresh Token can still be used after completing a successful refresh.</p>"
                    + "<p>This option may be used if the client can be unreachable so that the refresh response never "
                    + "reaches the client (e.g. mobile apps losing connection). "
                    + "Normally, the Refresh Token is invalidated in this case, leaving the client without valid "
                    + "tokens. By configuring a grace period, such a client is able to reuse an already used Refresh "
                    + "Token within the configured time (called grace period) as long as the previously issued new "
                    + "tokens have not been used. If a Refresh Token is used to obtain several new token pairs, "
                    + "only the most recent new token pair is valid.</p>")
    private Integer gracePeriod;
    // Application ID of the authentication flow to start; without a default it is null when left
    // empty and is exposed as Optional by getFlowApplicationId.
    @GroupProperty(groupIdentifier = FLOW_SETTINGS)
    @PluginProperty(
            optional = true,
            displayName = FLOW_APPLICATION_ID_DISPLAY_NAME,
            description = "Specifies the application ID of the authentication flow to start for every authentication "
                    + "request to this authorization server.<br>\nWhen left empty, the default authentication flow is "
                    + "started.\n"
                    + "The Application ID configured here for all clients can be overridden for individual clients "
                    + "in the corresponding client configuration (static clients only).\n")
    private ApplicationIdConfig flowApplicationId;
    // ACR-to-application mappings. No Optional getter is written for it, so the Lombok getter
    // returns the list as stored, which may be null when nothing was configured.
    @GroupProperty(groupIdentifier = FLOW_SETTINGS)
    @PluginListProperty(
            optional = true,
            displayName = "ACR To Flow Application ID",
            description = "Maps the requested ACR values to an application ID of the authentication flow to start "
                    + "for every authentication request to this authorization server.<br>"
                    + "When left empty, the configured \"" + FLOW_APPLICATION_ID_DISPLAY_NAME + "\" "
                    + "authentication flow is always started. "
                    + "The mappings configured here for all clients can be overridden "
                    + "for individual clients in the corresponding client configuration (static clients only).")
    private List<OpenIdConnectAcrToApplicationIdConfig> acrToFlowAppId;
    // Defaults to the OAuth2DefaultScopesSettingsConfig plugin class; the field type is the
    // OAuth2ScopesSettingsConfig abstraction, so any implementing plugin can be configured
    // instead.
    @GroupProperty(groupIdentifier = FLOW_SETTINGS)
    @PluginProperty(
            optional = true,
            displayName = SCOPE_FILTERING_DISPLAY_NAME,
            defaultValue = OAuth2DefaultScopesSettingsConfig.class,
            description = "Configures the scope filtering applied by the configured \"OAuth 2.0 Consent "
                    + "Step\" before presenting them to the user to be granted/denied on the consent page.<br>This "
                    + "filtering takes place after processing the requested scopes (using \"Scope Policy\" and "
                    + "any allowed scopes of the client).<br>When not configured explicitly, all requested scopes "
                    + "must be covered by a persistent user role or an acquired flow tag.")
    private OAuth2ScopesSettingsConfig scopeFiltering;
    // Stays null when not configured and is exposed through getLoginHintFlowSettings as Optional.
    @GroupProperty(groupIdentifier = FLOW_SETTINGS)
    @PluginProperty(
            optional = true,
            displayName = "Login Hint",
            description = "Defines the handling of the <code>login_hint</code> request parameter. "
                    + "If not configured, the parameter is ignored.")
    private OpenIdConnectLoginHintFlowConfig loginHintFlowSettings;
    // Seconds an ID token from the regular flow is valid; the hybrid flow ID token validity is the
    // separate hybridFlowOpenIdConnectTokenExpiresIn.
    @GroupProperty(groupIdentifier = ID_TOKEN)
    @IntegerProperty(optional = true,
            displayName = "ID Token Validity [s]",
            minValue = 1,
            defaultValue = 120,
            exampleValues = {120, 3600},
            description = "Time in seconds for which an OpenID Connect ID Token is valid. Infinite validity "
                    + "is not supported. This value is used to calculate the 'exp' claim of the ID Token.")
    private int openIdConnectTokenExpiresIn;
    // Defaults to the plain OpenIdConnectIdTokenConfig class; the signature rule enforced in
    // validateHybridFlowIdTokenConfig is checked only on hybridFlowIdToken, not on this field.
    @GroupProperty(groupIdentifier = ID_TOKEN)
    @PluginProperty(optional = true,
            displayName = "ID Token",
            defaultValue = OpenIdConnectIdTokenConfig.class,
            description = "Defines the format and structure of the issued OpenID Connect ID Tokens.")
    private OpenIdConnectIdTokenConfig idToken;
    // Public name of the idToken field for lookups by property name; it has to match the field
    // name.
    public static final String ID_TOKEN_FIELD = "idToken";
    // Master switch for the hybrid flow. While false, getHybridFlowAccessTokenFormat and
    // getHybridFlowIdToken return empty whatever is stored, and validateHybridFlow skips all
    // hybrid checks.
    @GroupProperty(groupIdentifier = HYBRID_FLOW)
    @BooleanProperty(optional = true,
            defaultValue = "false",
            description = "If enabled, authentication with the OpenID Connection Hybrid Flow is supported. "
                    + "Otherwise, requests\ncontaining 'token' and/or 'id_token' in the 'response_type' parameter "
                    + "will be denied.")
    private boolean enableHybridFlow;
    // Name of enableHybridFlow used by validateHybridFlow both to read the value and to attach its
    // error, so it must equal the field name.
    private static final String ENABLE_HYBRID_FLOW_FIELD = "enableHybridFlow";
    // Seconds a hybrid-flow access token is valid; it is kept apart from accessTokenExpiresIn, so
    // both must be changed to change every access token lifetime.
    @GroupProperty(groupIdentifier = HYBRID_FLOW)
    @IntegerProperty(optional = true,
            displayName = "Hybrid Flow Access Token Validity [s]",
            minValue = 1,
            defaultValue = 180,
            exampleValues = 180,
            description = "Time in seconds for which an Access Token issued during a Hybrid Flow is valid.")
    private int hybridFlowAccessTokenExpiresIn;
    // Has no default, so it is null unless configured. Because a getHybridFlowAccessTokenFormat
    // method is written by hand, Lombok does not generate its own getter for this field, and the
    // written one also checks enableHybridFlow.
    @GroupProperty(groupIdentifier = HYBRID_FLOW)
    @PluginProperty(
            optional = true,
            displayName = HYBRID_FLOW_ACCESS_TOKEN_DISPLAY_NAME,
            description = "<p>Defines the format and structure of the OAuth 2.0 Access Tokens issued in "
                    + "Hybrid Flows.</p>\n<p>Tokens will be persisted in the token persister regardless of their "
                    + "format and therefore can be revoked\nat any time.</p>\n<p>Changing the format will <b>not</b> "
                    + "result in an invalidation of existing tokens.</p>\n"
                    + "<p>If not defined, no Hybrid Flow Access Tokens will be issued and requests "
                    + "containing 'token' in the\n'response_type' parameter will be denied.</p>\n"
    )
    private AccessTokenFormatConfig hybridFlowAccessTokenFormat;
    // Name of hybridFlowAccessTokenFormat, read by validateHybridFlow through the property reader;
    // it must equal the field name.
    public static final String HYBRID_FLOW_ACCESS_TOKEN_FIELD = "hybridFlowAccessTokenFormat";
    // Seconds a hybrid-flow ID token is valid, separate from openIdConnectTokenExpiresIn.
    @GroupProperty(groupIdentifier = HYBRID_FLOW)
    @IntegerProperty(optional = true,
            displayName = "Hybrid Flow ID Token Validity [s]",
            minValue = 1,
            defaultValue = 120,
            exampleValues = {120, 3600},
            description = "Time in seconds for which an OpenID Connect ID Token issued during a Hybrid Flow is valid. "
                    + "Infinite validity is not supported. "
                    + "This value is used to calculate the 'exp' claim of the ID Token.")
    private int hybridFlowOpenIdConnectTokenExpiresIn;
    // Null unless configured. When present, validateHybridFlowIdTokenConfig rejects a configured
    // signer of the no-signature kind; reads go through the hand-written getHybridFlowIdToken.
    @GroupProperty(groupIdentifier = HYBRID_FLOW)
    @PluginProperty(
            optional = true,
            displayName = HYBRID_FLOW_ID_TOKEN_DISPLAY_NAME,
            description = "<p>Defines the format and structure of the OpenID Connect ID Tokens issued in "
                    + "Hybrid Flows.</p>\n"
                    + "<p>If not defined, no Hybrid Flow ID Tokens will be issued and requests containing 'id_token' in "
                    + "the\n'response_type' parameter will be denied.</p>\n"
    )
    private OpenIdConnectIdTokenConfig hybridFlowIdToken;
    // Name of hybridFlowIdToken, read by validateHybridFlow; it must equal the field name.
    public static final String HYBRID_FLOW_ID_TOKEN_FIELD = "hybridFlowIdToken";
    // Stays null when not configured, which getConsent reports as an empty Optional.
    @GroupProperty(groupIdentifier = UI)
    @PluginProperty(optional = true, description = """
            <p>If configured, enables displaying a consent page to the user to accept or refuse certain requested scopes.</p>\
            <p>For "Local Consent", all requested scopes allowed by "Scope Filtering" can be granted by the "Consent Step".</p>\
            <p>For "Remote Consents", the user is redirected to the configured remote consent URL to confirm OAuth 2.0 \
            scopes at a third party.</p>\
            <p>If nothing is configured, all requested scopes allowed by "Scope Filtering" are automatically granted and no page is displayed.</p>""")
    private OAuth2ConsentConfig consent;
    // Public name of the consent field for lookups by property name; it has to match the field
    // name.
    public static final String CONSENT_FIELD = "consent";
    // Stored as OAuth2ScopeTranslator but handed out by getScopeTranslator as Optional of
    // OAuth2ScopeTranslatorSpec, so the field's type must stay assignable to that interface.
    @GroupProperty(groupIdentifier = UI)
    @PluginProperty(optional = true,
            description = "Translator to convert (technical) local scopes to human-readable strings.\n"
                    + "This allows for multi-language, user-friendly explanations of the different access rights.\n"
                    + "<b>Only applies if the local consent page above is enabled and no frontend translations are "
                    + "available in the xx.properties files.</b>\n<p>The frontend translations apply even if no scope "
                    + "translator is configured.</p>")
    private OAuth2ScopeTranslator scopeTranslator;
    // Defaults to SCOPES_MANDATORY by constant name. validateScopePolicy reads the effective value
    // by the SCOPE_POLICY_FIELD name, and EMPTY_SCOPES_ALLOWED adds a rule on allowEmptyScope and
    // alwaysGrantedScopes.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @EnumProperty(optional = true,
            displayName = SCOPE_POLICY_DISPLAY_NAME,
            description = "<p>The scope policy defines how the requested scopes are validated and processed "
                    + "(before they are used for scope consent or scope filtering).</p>"
                    + "<p>Notice that the mandatory 'openid' scope requested by the client merely acts as a "
                    + "marker and is ignored when applying the policy (i.e. when requesting only the 'openid' "
                    + "scope, the scope policy treats this as if no scope had been requested at all).</p>"
                    + "<p>Depending on the selected policy, the following rules apply:</p>"
                    + "<ul>"
                    + "<li><tt>Scopes Mandatory</tt>: It is mandatory for the client to request at least one scope "
                    + "in addition to 'openid', otherwise the request is denied. "
                    + "<ul><li>For static clients for which 'Filter Requested Scopes' is enabled: the requested "
                    + "scopes are filtered against the client's allowed scopes and if the client has "
                    + "    no allowed scopes, this is treated as if the client has not requested any scopes at all.</li>"
                    + "<li>For static clients for which 'Filter Requested Scopes' is disabled: the requested scopes "
                    + "are not filtered (i.e. all scopes are allowed to be requested).</li>"
                    + "<li>For persisted clients, the allowed scopes to request are stored per client and it can "
                    + "be configured there what the effect of an empty list of allowed scopes is.</li></ul></li>"
                    + "<li><tt>Empty Scopes Allowed</tt>: It is optional for the client to request scopes other "
                    + "than 'openid'.<br>If scopes are requested:<br><ul>"
                    + "<li>For static clients for which 'Filter Requested Scopes' is enabled: the requested "
                    + "scopes are filtered against the client's allowed scopes and if the client has "
                    + "    no allowed scopes, this is treated as if the client has not requested any scopes at all.</li>"
                    + "<li>For static clients for which 'Filter Requested Scopes' is disabled: the requested scopes "
                    + "are not filtered (i.e. all scopes are allowed to be requested).</li>"
                    + "<li>For persisted clients, the allowed scopes to request are stored per client and it can "
                    + "be configured there what the effect of an empty list of allowed scopes is.</li></ul></li>"
                    + "<li><tt>Always Overwrite Scopes</tt>: The scopes requested by the client are ignored and "
                    + "replaced by the default scopes of the client. If the client has no default scopes, "
                    + "this is treated as if the client has not requested any scopes at all.<br>With this policy, "
                    + "the 'Filter Requested Scopes' flag of static clients is ignored.</li>"
                    + "<li><tt>Empty Scopes Overwritten</tt>: When the client does not request any scopes other "
                    + "than 'openid', the request is treated as if the default scopes of this client were requested."
                    + "<br>If scopes are requested:<br><ul><li>For static clients for which 'Filter Requested Scopes' "
                    + "is enabled: the requested scopes are filtered against the client's allowed scopes and if the "
                    + "client has     no allowed scopes, this is treated as if the client has not requested any scopes "
                    + "at all.</li><li>For static clients for which 'Filter Requested Scopes' is disabled: the "
                    + "requested scopes are not filtered (i.e. all scopes are allowed to be requested).</li>"
                    + "<li>For persisted clients, the allowed scopes to request are stored per client and it can "
                    + "be configured there what the effect of an empty list of allowed scopes is.</li></ul></li>"
                    + "</ul>",
            defaultValue = "SCOPES_MANDATORY")
    private ScopePolicyConfig scopePolicy;
    // Checked together with scopePolicy and alwaysGrantedScopes in validateScopePolicy, which also
    // reports its error against this property.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @BooleanProperty(optional = true,
            defaultValue = "false",
            displayName = ALLOW_EMPTY_SCOPE_DISPLAY_NAME,
            description = "<p>Indicates if Access / Refresh Tokens and Authorization Codes with no scopes may be "
                    + "issued. "
                    + "Even though the 'openid' scope is required to be present in the authentication request, "
                    + "it will never be present as granted scopes.</p>"
                    + "<p>If set to false, no tokens are issued when there are no scopes; "
                    + "instead the authorization server returns an 'access denied' response.</p>"
                    + "<p><b>Notice:</b> 'No scopes' can be caused by the client not requesting any scopes, "
                    + "the configured scope policy "
                    + "(especially in combination with 'Filter Requested Scopes' enabled and empty "
                    + "'Allowed/Default Scopes'), "
                    + "the scope processors or when the user just denies all scopes.</p>")
    private boolean allowEmptyScope;
    // Name of allowEmptyScope, used both to read it and to attach the scope policy error; it must
    // equal the field name.
    private static final String ALLOW_EMPTY_SCOPE_FIELD = "allowEmptyScope";
    // A non-empty list here satisfies validateScopePolicy even when allowEmptyScope is false. For
    // example, the policy EMPTY_SCOPES_ALLOWED with the list ["customer"] passes validation.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringListProperty(optional = true,
            description = "A list of technical scopes that the user doesn't have to grant explicitly.\n"
                    + "Each scope listed here will always be granted by IAM implicitly.\n"
                    + "These scopes apply to all clients. Each statically configured client can "
                    + "also extend this list individually.\n"
                    + "Always Granted Scopes are never persisted, even if a Consent Storage Repository is configured.\n",
            exampleElements = {"customer", "employee"})
    private List<String> alwaysGrantedScopes;
    // Name of alwaysGrantedScopes for the string-list reader in validateScopePolicy; it must equal
    // the field name.
    private static final String ALWAYS_GRANTED_SCOPES_FIELD = "alwaysGrantedScopes";
    // Ordered list of processor plugins; the order in which they are configured is the order the
    // description says they are applied.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @PluginListProperty(optional = true,
            description = "<p>Allows to further restrict the granted scopes before issuing the tokens.</p>"
                    + "<p>The processors will be applied in the configured order and only scopes allowed by all "
                    + "processors may be granted.</p>"
                    + "<p>If not configured, all granted scopes are assigned to all tokens.</p>"
                    + "<p><b>Notice:</b> the scope processors are applied after the configured Scope Policy and thus "
                    + "have no influence on whether the requested scopes are allowed.</p>")
    private List<OAuth2TokenEndpointGrantedScopeProcessorConfig> grantedScopeProcessors;
    // Defaults to the OAuth2ResponseModeConfig class, which lives in the same package and so needs
    // no import.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @PluginProperty(optional = true,
            defaultValue = OAuth2ResponseModeConfig.class,
            description = "Defines the allowed response mode(s) per OpenId Connect Flow.")
    private OAuth2ResponseModeConfig responseModes;
    // Group identifiers. Their order in the class-level @Groups groupSequence fixes the order the
    // groups are shown in, and openGroups lists every group here except ID token and hybrid flow,
    // while "Advanced Settings" is written inline and also left out of it.
    static final String ACCESS_TOKEN = "Access Token";
    static final String REFRESH_TOKEN = "Refresh Token";
    static final String ID_TOKEN = "ID Token";
    static final String HYBRID_FLOW = "Hybrid Flow";
    static final String UI = "User Interface";
    static final String FLOW_SETTINGS = "Flow Settings";
    // Display names shared by the property annotations and the validators' error messages, so the
    // label a user sees and the label named in an error stay the same.
    private static final String FLOW_APPLICATION_ID_DISPLAY_NAME = "Flow Application ID";
    private static final String SCOPE_FILTERING_DISPLAY_NAME = "Scope Filtering";
    private static final String HYBRID_FLOW_ACCESS_TOKEN_DISPLAY_NAME = "Hybrid Flow Access Token Format";
    private static final String HYBRID_FLOW_ID_TOKEN_DISPLAY_NAME = "Hybrid Flow ID Token";
    // Name of the scopePolicy field for the enum reader in validateScopePolicy; it must equal the
    // field name.
    private static final String SCOPE_POLICY_FIELD = "scopePolicy";
    private static final String SCOPE_POLICY_DISPLAY_NAME = "Scope Policy";
    private static final String ALLOW_EMPTY_SCOPE_DISPLAY_NAME = "Allow Issuing Tokens With No Scope";

    // Turns the nullable field into an Optional; an unset PAR configuration comes back as
    // Optional.empty(), never null.
    @Override
    public Optional<OAuth2ParConfig> getPushedAuthorizationRequests() {
        return Optional.ofNullable(pushedAuthorizationRequests);
    }

    // Maps the nullable Integer to an Optional, so callers can tell "no grace period" apart from a
    // configured number of seconds.
    @Override
    public Optional<Integer> getGracePeriod() {
        return Optional.ofNullable(gracePeriod);
    }

    // Widens the stored OAuth2ScopeTranslator to the spec interface required by the override; null
    // becomes an empty Optional.
    @Override
    public Optional<OAuth2ScopeTranslatorSpec> getScopeTranslator() {
        return Optional.ofNullable(scopeTranslator);
    }

    // An empty result means no consent page is configured.
    @Override
    public Optional<OAuth2ConsentConfig> getConsent() {
        return Optional.ofNullable(consent);
    }

    // Fixed to true with no backing property, so a redirect URI is required in every configuration
    // of this class.
    @Override
    public boolean isRequireRedirectURI() {
        return true;
    }

    // Returns empty when no flow application ID is set, matching the property's description of the
    // empty case.
    @Override
    public Optional<ApplicationIdConfig> getFlowApplicationId() {
        return Optional.ofNullable(flowApplicationId);
    }

    // Not marked @Override, unlike the getters above; it exists to replace Lombok's plain getter
    // with an Optional one.
    public Optional<OpenIdConnectLoginHintFlowConfig> getLoginHintFlowSettings() {
        return Optional.ofNullable(loginHintFlowSettings);
    }

    // Gated by the hybrid switch: with enableHybridFlow false this returns empty even if a format
    // is stored. With the switch on and no format configured it also returns empty, the case the
    // property describes as refusing 'token' responses.
    public Optional<AccessTokenFormatConfig> getHybridFlowAccessTokenFormat() {
        if (isEnableHybridFlow()) {
            return Optional.ofNullable(hybridFlowAccessTokenFormat);
        }
        return Optional.empty();
    }

    // Same gating as the access token format: empty while the hybrid flow is off, and otherwise
    // empty only when no hybrid ID token configuration was set.
    public Optional<OpenIdConnectIdTokenConfig> getHybridFlowIdToken() {
        if (isEnableHybridFlow()) {
            return Optional.ofNullable(hybridFlowIdToken);
        }
        return Optional.empty();
    }

    // Static validator run on the raw PluginConfiguration rather than on an instance, so all
    // inputs are read through the value readers by field name. It rejects the one combination
    // where the EMPTY_SCOPES_ALLOWED policy could still end up with no scopes and no permission to
    // issue tokens without scopes. The valEnv parameter is not read.
    @ConfigurationValidator
    public static void validateScopePolicy(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // Read as Enum<ScopePolicyConfig> so it can be compared by identity with the enum constant
        // below.
        final Enum<ScopePolicyConfig> scopePolicy = EnumPropertyValueReader.effectiveConfigEnum(
                config, SCOPE_POLICY_FIELD, env, context);
        final boolean issueTokenWithEmptyScope = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config, ALLOW_EMPTY_SCOPE_FIELD, env, context);
        final List<String> alwaysGrantedScopes = StringListPropertyValueReader.effectiveStringListConfigValue(
                config, ALWAYS_GRANTED_SCOPES_FIELD, env, context);

        // All three conditions must hold to fail. For example, EMPTY_SCOPES_ALLOWED,
        // allowEmptyScope false and no always-granted scopes throws; SCOPES_MANDATORY never throws
        // here, whatever the other two values are.
        if (ScopePolicyConfig.EMPTY_SCOPES_ALLOWED == scopePolicy &&
                !issueTokenWithEmptyScope && alwaysGrantedScopes.isEmpty()) {
            // The error is attached to the allowEmptyScope property rather than to the scope
            // policy, because enabling that property is the change the message asks for.
            throw new PropertyConstraintViolationException(ALLOW_EMPTY_SCOPE_FIELD, config, env, context,
                    "Scope Policy 'Empty Scopes Allowed' requires '" + ALLOW_EMPTY_SCOPE_DISPLAY_NAME +
                            "' to be enabled.");
        }
    }

    // Static validator for the hybrid flow settings. It passes at once when the flow is off.
    // Otherwise it requires at least one hybrid token format and then checks that each configured
    // hybrid token that carries a signature setting is signed. Like validateScopePolicy, it reads
    // everything by property name and ignores valEnv.
    @ConfigurationValidator
    public static void validateHybridFlow(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        final boolean enableHybridFlow =
                BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
                        ENABLE_HYBRID_FLOW_FIELD, env, context);

        // Returning here means that, with the hybrid flow off, hybrid token formats without a
        // signature are accepted, since getHybridFlowAccessTokenFormat and getHybridFlowIdToken
        // hide them anyway.
        if (!enableHybridFlow) {
            return;
        }

        // The reader's result is wrapped with ofNullable, so a property left unset becomes an
        // empty Optional instead of a null that later calls would hit.
        final Optional<PluginConfiguration> hybridFlowAccessTokenConfig = Optional.ofNullable(
                PluginPropertyValueReader.effectivePluginPropertyValue(config,
                        HYBRID_FLOW_ACCESS_TOKEN_FIELD, env, context));

        final Optional<PluginConfiguration> hybridFlowIdTokenConfig = Optional.ofNullable(
                PluginPropertyValueReader.effectivePluginPropertyValue(config,
                        HYBRID_FLOW_ID_TOKEN_FIELD, env, context));

        // Enabling the hybrid flow with neither token format configured is rejected on the
        // enableHybridFlow property itself; having just one of the two is enough to pass this
        // check.
        if (hybridFlowAccessTokenConfig.isEmpty() && hybridFlowIdTokenConfig.isEmpty()) {
            throw new PropertyConstraintViolationException(ENABLE_HYBRID_FLOW_FIELD, config, env, context,
                    "When OpenID Connect Hybrid Flow is enabled, '" + HYBRID_FLOW_ACCESS_TOKEN_DISPLAY_NAME +
                            "' and/or '"+ HYBRID_FLOW_ID_TOKEN_DISPLAY_NAME + "' must be configured.");
        }

        // Only a configured hybrid ID token is checked further; with just an access token format,
        // this step is skipped.
        if (hybridFlowIdTokenConfig.isPresent()) {
            validateHybridFlowIdTokenConfig(env, context, hybridFlowIdTokenConfig.get());
        }

        // Only the JWT access token format is checked for a signature; any other plugin class,
        // such as the opaque format, passes without a check.
        if (hybridFlowAccessTokenConfig.isPresent() &&
                hybridFlowAccessTokenConfig.get().isOfPluginClass(JwtAccessTokenFormatConfig.class)) {
            validateHybridFlowAccessTokenConfig(env, context, hybridFlowAccessTokenConfig.get());
        }
    }

    // Looks up the "signer" property inside the hybrid ID token plugin configuration and fails
    // only when that signer is the no-signature implementation. If no signer is configured, the
    // reader returns null and this check does not throw.
    private static void validateHybridFlowIdTokenConfig(ConfigurationEnvironment env,
            ConfigurationContext context, PluginConfiguration hybridFlowIdTokenConfig)
            throws ConfigurationException {
        final PluginConfiguration idTokenSigner = PluginPropertyValueReader.effectivePluginPropertyValue(
                hybridFlowIdTokenConfig, "signer", env, context);
        // The null test comes first so that isOfPluginClass is never called on a missing signer.
        if (idTokenSigner != null &&
                idTokenSigner.isOfPluginClass(OpenIDConnectIDTokenNoSignatureSigner.class)) {
            // The error points at the nested "signer" property of the hybrid ID token
            // configuration, not at the outer enableHybridFlow property.
            throw new PropertyConstraintViolationException("signer", hybridFlowIdTokenConfig, env, context,
                    "OpenID Connect Hybrid Flow ID Tokens must be signed.");
        }
    }

    // Looks up the "signature" property inside a JWT hybrid access token configuration. Unlike the
    // ID token check, a missing signature counts as a failure, just as an explicit
    // JwtAccessTokenNoSignature does.
    private static void validateHybridFlowAccessTokenConfig(ConfigurationEnvironment env,
            ConfigurationContext context, PluginConfiguration hybridFlowAccessTokenConfig)
            throws ConfigurationException {
        final PluginConfiguration accessTokenSigner =
                PluginPropertyValueReader.effectivePluginPropertyValue(
                        hybridFlowAccessTokenConfig, "signature", env, context);
        // Either branch throws: null means no signature was configured at all, and the plugin
        // class test catches the explicit no-signature choice; any other signature plugin passes.
        if (accessTokenSigner == null ||
                accessTokenSigner.isOfPluginClass(JwtAccessTokenNoSignature.class)) {
            throw new PropertyConstraintViolationException("signature", hybridFlowAccessTokenConfig,
                    env, context, "OpenID Connect Hybrid Flow Access Tokens must be signed.");
        }
    }
}
