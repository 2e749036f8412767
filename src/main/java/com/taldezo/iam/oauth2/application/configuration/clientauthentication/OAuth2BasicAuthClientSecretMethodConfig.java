/*
 * Holds the charset setting for Basic client-secret authentication on the authorization-server
 * side, licensed under a different module than the client-side plugin. It carries no request
 * logic: it only stores the charset, checks it through the shared charset validator when the
 * configuration is validated, and exposes it through a Lombok getter.
 */
package com.taldezo.iam.oauth2.application.configuration.clientauthentication;

import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = OAuth2BasicAuthClientSecretMethodConfig.OAUTH_2_BASIC_AUTH_CLIENT_SECRET,
    description = "Basic auth scheme for OAuth 2.0 requests."
        + "<p><b>Note</b>: The basic auth scheme in OAuth 2.0 requests must comply to the specification in "
        + "<a href=\"https://tools.ietf.org/html/rfc6749#section-2.3.1\" target=\"_blank\">RFC 6749</a></p>")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2BasicAuthClientSecretMethodConfig implements OAuth2ClientSecretMethodConfig {
    /**
     * The "(AS)" suffix keeps this display name distinct from the client-side plugin, whose
     * description is otherwise identical.
     */
    public static final String OAUTH_2_BASIC_AUTH_CLIENT_SECRET = "OAuth 2.0 Basic Auth Client Secret (AS)";

    /**
     * Validation uses the same CharsetValidator call as the client-side plugin, keyed by
     * CHARSET_FIELD.
     */
    @ConfigurationValidator
    public static void checkCharset(PluginConfiguration configuration, ConfigurationEnvironment env,
        ConfigurationContext context, Environment environment) throws ConfigurationException {
        CharsetValidator.validateCharsetProperty(CHARSET_FIELD, configuration, env, context);
    }

    /**
     * The getter returns the raw string, so callers do the charset lookup themselves; when the
     * field is not set through the builder or the no-args constructor it is null.
     */
    @StringProperty(
        description =
            "Defines the charset of the Basic Auth HTTP header. If you have trouble accepting special characters, try \"ISO-8859-1\" instead.",
        exampleValues = {"UTF-8", "ISO-8859-1"},
        defaultValue = "UTF-8",
        optional = true
    )
    @Getter
    private String charset;

    /**
     * Must match the field name above so the validator finds the property.
     */
    static final String CHARSET_FIELD = "charset";
}
