/*
 * Holds the plugin configuration for the session-less protected Loginapp REST endpoints and
 * exposes it through LoginappRestConfigSpec as Optional views. Nested settings are reached by
 * chaining. Password settings, service and policy come from the user self-service settings, while
 * secret question and device token settings come from the user token settings. Each getter yields
 * empty when any link in its chain is absent. The annotations set how each field is shown and
 * grouped, and a static validator hands the base URI and link rewriting check to RestConfigSpec.
 */
package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfig;
import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfigForLoginapp;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.secretquestion.SecretQuestionsSettings;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordSettings;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

/**
 * Configuration of the protected session-less REST APIs of IAM.
 * These endpoints are secured with configurable request authentication.
 */
@Plugin(
      displayName = "Session-less REST Endpoints",
      typeShortName = "SessionlessRestEndpoints",
      description =
            """
            \t<p>
            \t\tConfigures protected session-less endpoints of the Loginapp REST API. These endpoints require
            \t\tauthentication credentials attached to each request, but don't require previous authentication with a flow.
            \t</p>
            \t<p>
            \t\tThese REST endpoints begin with the resource path <code>/&lt;loginapp-uri&gt;/rest/protected/my/</code>.
            \t</p>
            \t<p>
            \t\tFor most of the session-less protected REST APIs, there is a corresponding flow-based API in the protected self-service REST APIs.
            \t\tWhenever possible, prefer the flow-based variant over the session-less configured here.
            \t</p>
            """)
@Groups(groupSequence = {"Basic Settings", "API Access Control", "Security Settings", "Advanced Settings"},
      openGroups = {"Basic Settings", "API Access Control"})
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public final class LoginappRestConfig implements LoginappRestConfigSpec {

   // Must match the "API Access Control" entry in the @Groups sequence and open groups exactly,
   // since properties join a group by this identifier. Being a compile-time constant lets it
   // appear in annotation values.
   static final String API_ACCESS_CONTROL = "API Access Control";

   // Holds the same text as the userSelfServiceSettings field name, so keep both in step when
   // renaming either.
   public static final String USER_SELF_SERVICE_SETTINGS_CONFIG_NAME = "userSelfServiceSettings";

   // When unset, getUserSelfServiceSettings and all three password getters return empty.
   @PluginProperty(displayName = "User Self-Service Settings", optional = true,
         description =
               """
               <p>
               \tConfigures session-less user self-service REST endpoints.
               </p>
               <p>
               \tThese REST endpoints begin with the resource path <code>/&lt;loginapp-uri&gt;/rest/protected/my/</code>.
               </p>
               """)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private UserSelfServiceConfig userSelfServiceSettings;

   // Sole source for getSecretQuestionsSettings and getDeviceTokenSettings; when unset, both
   // return empty.
   @PluginProperty(optional = true,
         description =
               """
               <p>
               \tConfigures session-less token REST endpoints related to user tokens.
               </p>
               <p>
               \tThese REST endpoints begin with the resource path <code>/&lt;loginapp-uri&gt;/rest/protected/my/tokens/</code>.
               </p>
               """)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private UserTokenConfig userTokenSettings;

   // Appended to the descriptions of requestAuthentication and accessController. Concatenating
   // string constants keeps the result a constant expression, which annotation attributes require.
   private static final String NON_FLOW_PROTECTED_RESTRICTION =
         "<p><b>This property is only effective for the protected Loginapp REST API outside of the \"self-service\" sub-path.</b></p>";

   // Exposed by getRequestAuthenticationConfig under the wider RequestAuthenticationConfig type,
   // with null turned into an empty Optional.
   @GroupProperty(groupIdentifier = API_ACCESS_CONTROL)
   @PluginProperty(
         optional = true,
         description =
               "Determines how a credential is extracted and used to authenticate single requests."
                     + NON_FLOW_PROTECTED_RESTRICTION
   )
   private RequestAuthenticationConfigForLoginapp requestAuthentication;

   // Null when not configured, which getAccessController reports as an empty Optional.
   @GroupProperty(groupIdentifier = API_ACCESS_CONTROL)
   @PluginProperty(optional = true, displayName = "Request Authorization",
           description =
               "Controls how authenticated users can access and modify resources. "
                     + "When no access controller is configured, all authenticated incoming requests are per default authorized."
                     + NON_FLOW_PROTECTED_RESTRICTION
   )
   private AccessController accessController;

   // @Singular gives the Lombok builder methods that add transformers one at a time and then build
   // an immutable list from them.
   @PluginListProperty(optional = true,
         displayName = "Username Transformation",
         description =
            "Transforms user name aliases into real user names for these REST endpoints. This allows for e.g. the email to be used instead of the username.<p>"
                  + "Transformation is done for:<ul>"
                  + "<li>Resource URLs: the user id in the REST resource URL (e.g. in self-registration) is transformed before further processing is done.</li>"
                  + "<li>Authentication: for protected calls, the username of the provided credential (request credential policy) is transformed before passing it to the configured authenticator.</li>"
                  + "</ul></p>")
   @GroupProperty(groupIdentifier = API_ACCESS_CONTROL)
   @Singular
   private List<UsernameTransformer> usernameTransformers;

   // Returned as-is by isLinkResponseRewritingEnabled. Its combination with baseUri is checked by
   // the rule that validateBaseUriAndLinkRewriting delegates to.
   @BooleanProperty(optional = true,
         defaultValue = "true", displayName = "Link Response Rewriting",
         description =
            "Enables rewriting of links in REST responses. If rewriting is disabled or cannot be done correctly due to missing information, the internal URI is written to the response. "
                  + "<p>If a 'Base URI' is configured, links are rewritten according to the configured value. Otherwise, links are rewritten according to the external view provided by the WAF (if configured an a WAF environment cookie is present).</p>")
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private boolean linkResponseRewritingEnabled;

   @StringProperty(displayName = "Base URI",
         validationRegex = ".*(?<!(public/?|protected/?|oauth2/?))$",
         description =
            "Allows to change the base URI for all links in REST responses."
                  + "<p>This property is useful in test environments where you want links contained in REST responses to be relative to the configured base URI. "
                  + "Note that configuring this property will take precedence over link rewriting based on the WAF environment cookie.</p>"
                  + "<p>In order to produce correct links, the property must be configured up to and including the /rest subpath. "
                  + "IAM will automatically append <code>public</code> to the configured value for calls to the public API and <code>protected</code> for calls to the protected API of the Loginapp (or <code>oauth2</code> for OAuth 2.0/OpenId Connect endpoints).</p>"
                  + "<p>Example:<br/><ul><li>Property value: <code>http://myhost:8090/test/rest</code></li>"
                  + "<li>The response from the REST call to <code>/&lt;loginapp-uri&gt;/rest/public/users/register</code> will contain a link to <code>http://myhost:8090/test/rest/protected/my/self</code></li></ul></p>",
         exampleValues = "https://myhost:8090/test/rest",
         optional = true)
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private String baseUri;


   @Override
   public List<UsernameTransformer> getUsernameTransformers() {
      // Returns an unmodifiable copy, so callers cannot change the configured list. List.copyOf
      // throws NullPointerException on a null element.
      return List.copyOf(usernameTransformers);
   }

   @Override
   public Optional<PasswordService> getPasswordService() {
      // Empty when self-service or password settings are unset, or when the service itself is
      // null, since Optional.map turns a null result into empty.
      return getPasswordSettings().map(PasswordSettings::getPasswordService);
   }

   @Override
   public Optional<PasswordSettings> getPasswordSettings() {
      // ofNullable covers an unset userSelfServiceSettings. flatMap is used because
      // UserSelfServiceConfig already returns an Optional, which avoids nesting one Optional in
      // another.
      return Optional.ofNullable(userSelfServiceSettings).flatMap(UserSelfServiceConfig::getPasswordSettings);
   }

   @Override
   public Optional<PasswordPolicy> getPasswordPolicy() {
      // Follows the same chain as getPasswordService but ends at the policy; a null policy also
      // yields empty.
      return getPasswordSettings().map(PasswordSettings::getPasswordPolicy);
   }

   public Optional<RequestAuthenticationConfig> getRequestAuthenticationConfig() {
      // Widens the Loginapp-specific type to RequestAuthenticationConfig; empty when
      // requestAuthentication is unset.
      return Optional.ofNullable(requestAuthentication);
   }

   @Override
   public Optional<AccessController> getAccessController() {
      return Optional.ofNullable(accessController);
   }

   @Override
   public Optional<SecretQuestionsSettings> getSecretQuestionsSettings() {
      // Both the user token config and its secret question settings must be present for a
      // non-empty result.
      return Optional.ofNullable(userTokenSettings).flatMap(UserTokenConfig::getSecretQuestionsSettings);
   }

   @Override
   public Optional<DeviceTokenSettings> getDeviceTokenSettings() {
      // Device token settings are the user token config's device registration settings; empty when
      // userTokenSettings is unset or those settings are absent.
      return Optional.ofNullable(userTokenSettings).flatMap(UserTokenConfig::getDeviceRegistrationSettings);
   }

   public boolean isLinkResponseRewritingEnabled() {
      return linkResponseRewritingEnabled;
   }

   public Optional<String> getBaseUri() {
      // Empty when no base URI is configured.
      return Optional.ofNullable(baseUri);
   }

   @Override
   public Optional<UserSelfServiceConfig> getUserSelfServiceSettings() {
      return Optional.ofNullable(userSelfServiceSettings);
   }

   // Passes the first three arguments to RestConfigSpec's shared check; the fourth, valEnv, is not
   // passed on.
   @ConfigurationValidator
   static void validateBaseUriAndLinkRewriting(
         PluginConfiguration config,
         ConfigurationEnvironment env,
         ConfigurationContext context,
         Environment valEnv) throws ConfigurationException {
      RestConfigSpec.validateBaseUriAndLinkRewriting(config, env, context);
   }
}
