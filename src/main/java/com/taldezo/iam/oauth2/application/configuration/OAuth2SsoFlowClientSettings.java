/*
 * Holds the settings for an OAuth 2.0 client used in flows: the authorization, token and optional
 * pushed authorization request (PAR) endpoints, the HTTP client and client-secret handling for
 * token calls, the requested scopes and the PKCE method. Settings shared with other client kinds
 * go to the base class through the constructor. The plugin annotations mark each property as
 * required or optional, give defaults and place it in a UI group. Instances come from the no-arg
 * constructor, which leaves these fields null, or from the Lombok builder. A static validator
 * checks the raw plugin configuration before use.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.oauth2.application.configuration.accountlinking.AccountLinkingSelfServiceConfig;
import com.taldezo.iam.oauth2.application.configuration.accountregistration.AccountRegistrationConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2ClientResourceRequest;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RequestBuilderConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2BasicAuthClientSecretConfig;
import com.taldezo.iam.oauth2.application.configuration.logging.OAuth2LoggingSettings;
import com.taldezo.iam.oauth2.domain.model.PkceCodeVerifierMethodClientConfig;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2TokenRequestClientSecretProcessor;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.net.URI;
import java.util.List;
import java.util.Optional;

/**
 * Every groupIdentifier used on the fields below names a group from groupSequence. Only the first
 * four groups are also listed in openGroups, so the integration and account groups are not among
 * them.
 */
@Plugin(
      description = "OAuth 2.0 Flow Client Settings. " +
                    "The settings define the OAuth 2.0 handshake and can be referenced in flows through the provider ID. " +
                    "When the OAuth 2.0 authorization was successful, the OAuth 2.0 Access Token is stored in the user session " +
                    "and can be used by the plugin OAuth 2.0 Tokens Map in the ID Propagation to provide the Access Token to for the backends.",
      displayName = OAuth2SsoFlowClientSettings.OAUTH2_CLIENT_SETTINGS_DISPLAY_NAME
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Groups(
  groupSequence = {"Basic Settings", "Authorization Request", "Access Token Request", "Resource Mappings", "Authentication and Authorization", "Account Linking and Registration", "Integration"},
  openGroups = {"Basic Settings", "Authorization Request", "Access Token Request", "Resource Mappings"}
)
@NoArgsConstructor
public final class OAuth2SsoFlowClientSettings extends OAuth2SsoFlowClientSettingsBase {

   // Kept as a compile-time constant because the @Plugin annotation above reads it as its
   // displayName.
   public static final String OAUTH2_CLIENT_SETTINGS_DISPLAY_NAME = "OAuth 2.0 Flow Client";

   // Declared required and without a default, so a builder-made instance that omits it holds null,
   // and getHttpClient returns that null.
   @PluginProperty(description = "HTTP client used for token endpoint requests.",
         displayName = "HTTP Client",
         optional = false)
   @GroupProperty(groupIdentifier = "Access Token Request")
   private HttpClientConfig httpClient;

   // The class-level default is declared only in the annotation. getTokenEndpointAuthentication
   // returns the field unchanged, so this code never applies that default itself.
   @PluginProperty(
         description = "Specifies how the client secret is included in requests to the token and pushed authorization request (PAR) endpoints." +
                       "<p/><a target=\"_blank\" href=\"https://tools.ietf.org/html/rfc6749\">RFC 6749</a> suggests to use the HTTP Basic authentication scheme ('OAuth 2.0 Basic Auth Client Secret').",
         optional = true,
         defaultValue = OAuth2BasicAuthClientSecretConfig.class,
         displayName = "Token/PAR Endpoint Authentication"
   )
   @GroupProperty(groupIdentifier = "Access Token Request")
   private OAuth2TokenRequestClientSecretProcessor tokenEndpointAuthentication;

   // Kept as a raw string and neither parsed nor checked here, unlike the PAR URL, which is turned
   // into a URI when read.
   @StringProperty(description = "Authorization endpoint URL to obtain Authorization Codes from.",
         exampleValues = {
               "https://iam.example/auth/ui/app/auth/oauth2/authorization-servers/asId/authorize",
               "https://iam.example/auth/oauth2/v3/asId/authorize",
               "https://accounts.google.com/o/oauth2/auth",
               "https://login.live.com/oauth20_authorize.srf"},
         optional = false
   )
   @GroupProperty(groupIdentifier = "Authorization Request")
   private String authorizationEndpointURL;

   // A null or unset value means no PAR endpoint. The string is parsed only in
   // getPushedAuthorizationRequestEndpointURL, so a malformed value fails when read, not when
   // stored.
   @StringProperty(description = "The pushed authorization request endpoint URI to send the Authorization Request to. " +
                                 "If this property is set, the OAuth2 client will send all Authorization Requests according to the PAR " +
                                 "specification as defined in <a href=\"https://www.rfc-editor.org/rfc/rfc9126.html\" target=\"_blank\">RFC 9126</a>.",
         exampleValues = {
               "https://iam.example/auth/rest/oauth2/authorization-servers/asId/par",
               "https://as.example.org/as/par"},
         optional = true
   )
   @GroupProperty(groupIdentifier = "Authorization Request")
   private String pushedAuthorizationRequestEndpointURL;

   // Like the authorization endpoint, this is returned as the configured string with no parsing.
   @StringProperty(description = "Token endpoint URL to get Access and Refresh Tokens.",
         exampleValues = {
               "https://vendor.example/auth/rest/oauth2/authorization-servers/asId/token",
               "https://accounts.google.com/o/oauth2/token",
               "https://login.live.com/oauth20_token.srf"},
         optional = false
   )
   @GroupProperty(groupIdentifier = "Access Token Request")
   private String tokenEndpointURL;

   // The regex allows each printable ASCII character except space, double quote and backslash, and
   // requires at least one character. For example "openid" and "user:read" pass, while "open id"
   // fails on the space and an empty element fails the + quantifier.
   @StringListProperty(description = "Scopes to request from the authorization endpoint. " +
                                     "Note that some authorization servers deny requests with no requested scopes." +
                                     "<p>Scopes may only contain the following characters: " +
                                     "<code>0-9, A-Z, a-z, !, #, $, %, &, ', (, ), *, +, ',', -, ., /, :, ;, &lt;, &gt;, =, ?, @, [, ], ^, _, `, {, }, |, ~</code>" +
                                     "</p>",
         validationRegex = "[\\x21\\x23-\\x5B\\x5D-\\x7E]+",
         exampleElements = "userinfo",
         optional = true
   )
   @GroupProperty(groupIdentifier = "Authorization Request")
   private List<String> scopesToRequest;

   // The annotation declares the "S256" default, but pkceChallengeMethod() returns the field as
   // stored, so a builder-made instance without this value yields null.
   @EnumProperty(displayName = "PKCE Challenge Method", description = "Configures the PKCE challenge method.", optional = true,
         defaultValue = "S256")
   @GroupProperty(groupIdentifier = "Authorization Request")
   private PkceCodeVerifierMethodClientConfig pkceChallengeMethod;

   /**
    * @param loggingSettings                  logging settings configuring the logging of requests to and from the OAuth 2.0 server
    * @param authorizationEndpointURL         authorization endpoint URL to obtain authorization code from
    * @param tokenEndpointURL                 token endpoint URL to get Access Token and Refresh Token
    * @param scopesToRequest                  scopes to request from the authorization endpoint. Note that some authorization servers deny requests with no requested scopes.
    * @param pushedAuthorizationRequestEndpointURL The optional pushed authorization request endpoint URL to use for pushed authorization requests.
    * @param pkceChallengeMethod PKCE challenge method
    */
   @Builder
   OAuth2SsoFlowClientSettings(String clientId,
         String clientSecret,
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
         HttpClientConfig httpClient,
         OAuth2TokenRequestClientSecretProcessor tokenEndpointAuthentication,
         String authorizationEndpointURL,
         String tokenEndpointURL,
         String pushedAuthorizationRequestEndpointURL,
         List<String> scopesToRequest,
         PkceCodeVerifierMethodClientConfig pkceChallengeMethod
   ) {
      // The call to super must come first. It passes the twelve shared settings in the same order
      // as the constructor lists them, so adding a shared setting means changing this call and the
      // base constructor together.
      super(clientId, clientSecret, accessTokenRequestMethod, loggingSettings, enableAccountLinking, autoLinkExistingUsersContextDataField,
            accountRegistrationConfig, providerId, clientRedirectURI, resourceRequests, accountLinkingSelfService, missingAccountLinkRedFlag);
      // These are plain reference assignments. The scopes list is not copied, so later changes to
      // the caller's list show up in getScopesToRequest.
      this.httpClient = httpClient;
      this.tokenEndpointAuthentication = tokenEndpointAuthentication;
      this.authorizationEndpointURL = authorizationEndpointURL;
      this.tokenEndpointURL = tokenEndpointURL;
      this.pushedAuthorizationRequestEndpointURL = pushedAuthorizationRequestEndpointURL;
      this.scopesToRequest = scopesToRequest;
      this.pkceChallengeMethod = pkceChallengeMethod;
   }

   // Runs as a static check on the raw configuration, not on a built instance. The property names
   // "resourceRequests" and "containedResources" are passed as strings, so they must be kept in
   // step with the real property names if either is renamed.
   @ConfigurationValidator
   static void checkExactlyOneUsernameResource(
         PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
         throws ConfigurationException {
      OAuth2ResourcesConfigValidator.builder()
            .config(config)
            .env(env)
            .context(context)
            .resourceRequestsField("resourceRequests")
            .containedResourcesField("containedResources")
            .build()
            .checkExactlyOneUsernameResourceRequest();
   }

   @Override
   public Optional<URI> getPushedAuthorizationRequestEndpointURL() {
      return Optional.ofNullable(pushedAuthorizationRequestEndpointURL).map(URI::create);
   }

   @Override
   public PkceCodeVerifierMethodClientConfig pkceChallengeMethod() {
      // Returns the stored enum, or null when the builder did not set it.
      return pkceChallengeMethod;
   }

   @Override
   public HttpClientConfig getHttpClient() {
      // Returns the stored configuration reference unchanged.
      return httpClient;
   }

   @Override
   public OAuth2TokenRequestClientSecretProcessor getTokenEndpointAuthentication() {
      // May be null for builder-made instances; see the field comment.
      return tokenEndpointAuthentication;
   }

   // Not an override, unlike the getters above. It returns the configured string, which may be
   // null on a no-arg instance.
   public String getAuthorizationEndpointURL() {
      return authorizationEndpointURL;
   }

   // Returns the raw configured string with no URI conversion.
   public String getTokenEndpointURL() {
      return tokenEndpointURL;
   }

   public List<String> getScopesToRequest() {
      // Returns the stored list reference itself, which may be null because the property is
      // optional. Callers that change it change these settings.
      return scopesToRequest;
   }

}
