/*
 * Holds the token endpoint settings: how clients authenticate to the token and PAR endpoints,
 * which scopes to drop on a refresh grant, and whether access tokens are bound to the client
 * certificate. The plugin framework fills the fields from their annotated properties, with the
 * client-secret plugin as the declared default for authentication and false as the default for
 * binding. validateCertificateBinding is marked as a configuration validator and works on the raw
 * PluginConfiguration, reading both properties by name. It rejects binding unless client
 * authentication uses the mTLS plugin.
 */
package com.taldezo.iam.oauth2.application.configuration.as;

import com.taldezo.iam.oauth2.api.application.configuration.clientauthentication.OAuth2ClientAuthenticationConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientMTLSAuthenticationConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientSecretAuthenticationConfig;
import com.taldezo.iam.oauth2.application.configuration.scope.OAuth2ScopeMatcherConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(
        description = "<p>Configuration of the token endpoint for OAuth 2.0 or OpenID Connect.</p>"
                + "<p>The endpoint will be available under <tt>/&lt;loginapp-uri&gt;/rest/oauth2/"
                + "authorization-servers/<i>&lt;as-identifier&gt;</i>/token</tt></p>",
        displayName = "OAuth 2.0 Token Endpoint")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public final class OAuth2TokenEndpointConfig {

    /**
     * The property key comes from this field's name, and it has to match
     * CLIENT_AUTHENTICATION_PROPERTY, which the validator uses to read the value.
     */
    @PluginProperty(
            description = "Specifies if and how requests to the token endpoint and to the 'Pushed Authorization "
                    + "Requests' (PAR) endpoint are authenticated.",
            optional = true,
            defaultValue = OAuth2ClientSecretAuthenticationConfig.class)
    @Getter
    private OAuth2ClientAuthenticationConfig clientAuthentication;

    /**
     * Keep this string equal to the field name above, because the validator looks up the property
     * by it. Renaming only one of the two would make the lookup target a different property.
     */
    public static final String CLIENT_AUTHENTICATION_PROPERTY = "clientAuthentication";

    /**
     * This list is optional. The getter below returns an empty list when it is unset, so callers
     * never have to handle null.
     */
    @PluginListProperty(
            description = "List of matchers that defines the set of scopes not to be refreshed in a refresh token grant. If a scope matches against any "
                    + "entry in the list, it will be removed from the session and not be part of newly acquired tokens.",
            optional = true)
    private List<OAuth2ScopeMatcherConfig> scopesToRemoveOnRefresh;

    /**
     * The default is false, so a config that omits this property passes the binding check whatever
     * client authentication it uses.
     */
    @BooleanProperty(
            description = "If enabled, Certificate-Bound Access Tokens (see "
                    + "<a href=\"https://datatracker.ietf.org/doc/html/rfc8705\" target=\"_blank\">RFC8705</a>) "
                    + "are issued."
                    + "<p>Issued Access Tokens will be bound to the client certificate that was used for client authentication for the Token "
                    + "Endpoint Authentication. This will enable the \"cnf\" claim to be included in the Token Introspection Endpoint result as "
                    + "well as in the JWT Access Token (if enabled). All consumers must utilise the claim to verify the client certificate being "
                    + "used with the Access Token.</p>" + "<p>IAM consumes such Access Tokens (Token Revocation Endpoint, Session Management Endpoint, "
                    + "Resource Endpoints, UserInfo Endpoint and One-Shot Authenticators) and will therefore automatically verify the mTLS client "
                    + "certificate, if an Certificate-Bound Access Token is used for authorization.</p>"
                    + "<p><b>Note:</b> Currently this setting is restricted to client authentications using mTLS.</p>",
            optional = true,
            displayName = "Issue Certificate-Bound Access Tokens",
            defaultValue = "false")
    @Getter
    private boolean bindAccessTokens;

    /**
     * This plays the same role as CLIENT_AUTHENTICATION_PROPERTY for the binding flag: it names
     * both the property to read and the property the violation is reported on.
     */
    private static final String BIND_ACCESS_TOKENS_FIELD = "bindAccessTokens";

    /**
     * The method is static and sees only the PluginConfiguration, not an instance. So it reads
     * values through the value readers, using env and context, rather than through the fields.
     * validationEnvironment is not used.
     */
    @ConfigurationValidator
    public static void validateCertificateBinding(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment)
            throws ConfigurationException {
        boolean bindCertificates =
                BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, BIND_ACCESS_TOKENS_FIELD, env, context);
        // This value is dereferenced only when binding is on, because the && below short-circuits.
        PluginConfiguration clientAuthenticationConfig =
                PluginPropertyValueReader.effectivePluginPropertyValue(config, CLIENT_AUTHENTICATION_PROPERTY, env, context);
        // For example, binding true with the client-secret plugin throws here. Binding true with
        // the mTLS plugin passes. Binding false passes with any plugin, because the class check is
        // skipped.
        if (bindCertificates && !clientAuthenticationConfig.isOfPluginClass(OAuth2ClientMTLSAuthenticationConfig.class)) {
            // The violation is attached to bindAccessTokens rather than to clientAuthentication,
            // so the error points at the binding flag.
            throw new PropertyConstraintViolationException(
                    BIND_ACCESS_TOKENS_FIELD,
                    config,
                    env,
                    context,
                    "Binding Access Tokens to certificates is currently only available in combination "
                            + "with mTLS client authentication.");
        }
    }

    public List<OAuth2ScopeMatcherConfig> getScopesToRemoveOnRefresh() {
        // List.copyOf hands callers an unmodifiable copy, so changing the returned list never
        // alters this config. An unset list yields an empty list; null elements throw NullPointerException.
        return scopesToRemoveOnRefresh == null ? List.of() : List.copyOf(scopesToRemoveOnRefresh);
    }

}
