/*
 * Configures basic authentication for the token introspection endpoint: the charset used to decode
 * the header, and a fixed list of allowed username and password pairs. The plugin framework fills
 * the fields and runs the static validator on the charset property. The getters turn the fields
 * into the charset and credential types the introspection layer expects, and the client
 * authentication method is always basic auth with a client secret.
 */
package com.taldezo.iam.login.app.misc.oauth2.introspection.config;

import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.application.configuration.introspection.BasicAuthTokenIntrospectionAuthenticationConfig;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;

@Plugin(
        description = "Checks a basic authentication header value against a fixed list of allowed users and passwords" +
                "." +
                "<p><b>Note</b>: The basic auth scheme in OAuth 2.0 requests must comply to the specification in <a " +
                "href=\"https://tools.ietf.org/html/rfc6749#section-2.3.1\" target=\"_blank\">RFC 6749</a></p>"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicAuthTokenIntrospectionConfig implements BasicAuthTokenIntrospectionAuthenticationConfig {

    @StringProperty(
            description = "The name of the charset used to decode the basic authentication header.",
            optional = true,
            suggestedValues = { "ISO-8859-1", "UTF-8" },
            defaultValue =  "UTF-8"
    )
    private String charset;
    /**
     * Holds the name of the charset field so the validator checks that property; it has to be
     * changed together with the field's name.
     */
    private static final String CHARSET_FIELD = "charset";

    @PluginListProperty(
            description = "A list of all allowed username and password combinations.",
            optional = false
    )
    private List<AllowedUsernamePasswordCombination> allowedUsers;

    /**
     * A static method marked as a configuration validator, called with the raw plugin
     * configuration rather than an instance, which lets a bad charset name be rejected while the
     * configuration is checked.
     */
    @ConfigurationValidator
    @SuppressWarnings("WeakerAccess")
    public static void verifyCharset(PluginConfiguration config,
                                     ConfigurationEnvironment env,
                                     ConfigurationContext context,
                                     Environment validationEnvironment) throws ConfigurationException {
        CharsetValidator.validateCharsetProperty(CHARSET_FIELD, config, env, context);
    }

    @Override
    public Charset getCharset() {
        // Resolved again on each call; a name Java does not know makes Charset.forName throw,
        // which is why the validator checks it first.
        return Charset.forName(this.charset);
    }

    @Override
    public List<UsernamePasswordCombination> getUsernamePasswordCombinations() {
        // Builds a new list on each call by copying each configured pair into the introspection
        // layer's own type; an empty configured list gives an empty result.
        return this.allowedUsers
                .stream()
                .map(c -> new UsernamePasswordCombination(c.getUsername(), c.getPassword()))
                .collect(Collectors.toList());
    }

    @Override
    public ClientAuthenticationMethod clientAuthenticationMethod() {
        // Fixed regardless of configuration: this config always reports basic auth with a client
        // secret.
        return KnownClientAuthenticationMethod.BASIC_AUTH_CLIENT_SECRET;
    }
}
