/*
 * Adds HTTP Basic client authentication to outgoing OAuth 2.0 token requests on the client side by
 * turning the configured client id and secret into an Authorization header. The plugin framework
 * sets the optional charset property, and checkCharset hands that property to the shared charset
 * validator when the configuration is validated. At request time, putClientSecretInRequestData
 * reads the credentials, resolves the charset and appends one header to the caller's header list.
 */
package com.taldezo.iam.oauth2.application.configuration.clientauthentication;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2TokenRequestClientSecretProcessor;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.service.OAuth2BasicAuthHeaderUtils;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = OAuth2BasicAuthClientSecretConfig.OAUTH_2_BASIC_AUTH_CLIENT_SECRET,
    description = "Basic auth scheme for OAuth 2.0 requests."
        + "<p><b>Note</b>: The basic auth scheme in OAuth 2.0 requests must comply to the specification in "
        + "<a href=\"https://tools.ietf.org/html/rfc6749#section-2.3.1\" target=\"_blank\">RFC 6749</a></p>")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
public class OAuth2BasicAuthClientSecretConfig implements OAuth2TokenRequestClientSecretProcessor {
    /**
     * Used as the plugin display name and kept public so annotations can reference it as a
     * compile-time constant.
     */
    public static final String OAUTH_2_BASIC_AUTH_CLIENT_SECRET = "OAuth 2.0 Basic Auth Client Secret";

    /**
     * Passes CHARSET_FIELD so the validator checks the same property that getCharset later
     * resolves; the other parameters are not used here.
     */
    @ConfigurationValidator
    public static void checkCharset(PluginConfiguration configuration, ConfigurationEnvironment env,
        ConfigurationContext context, Environment environment) throws ConfigurationException {
        CharsetValidator.validateCharsetProperty(CHARSET_FIELD, configuration, env, context);
    }

    @StringProperty(
        description =
            "Defines the charset of the Basic Auth HTTP header. If you have trouble accepting special characters, try \"ISO-8859-1\" instead.",
        exampleValues = {"UTF-8", "ISO-8859-1"},
        defaultValue = "UTF-8",
        optional = true
    )
    private String charset;

    /**
     * Must equal the field name "charset", or the validator would look up a property that does not
     * exist.
     */
    static final String CHARSET_FIELD = "charset";


    @Override
    public void putClientSecretInRequestData(URI baseUri, List<HttpRequestParameter> parameter,
        List<HttpRequestHeader> headers, OAuth2ClientSideCredentials clientCredentials) {

        // Arguments are evaluated left to right, so an empty client secret throws
        // ViolationException before the charset is resolved and before anything is added, leaving
        // headers unchanged; the headers list must be mutable.
        headers.add(HttpRequestHeader.httpRequestHeader("Authorization",
            OAuth2BasicAuthHeaderUtils.oauth2BasicAuthHeader(clientCredentials.clientId().id(),
                clientCredentials.clientSecret().orElseThrow(() -> new ViolationException("Missing client secret in config")),
                getCharset())));
    }

    @Override
    public ClientAuthenticationMethod clientAuthenticationMethod() {
        return KnownClientAuthenticationMethod.BASIC_AUTH_CLIENT_SECRET;
    }


    /**
     * Resolved on every call rather than cached; a null or unsupported name makes Charset.forName
     * throw, and the error propagates out of putClientSecretInRequestData.
     */
    private Charset getCharset() {
        return Charset.forName(charset);
    }
}
