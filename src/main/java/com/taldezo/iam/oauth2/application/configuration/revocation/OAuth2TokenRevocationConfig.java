/*
 * Holds the settings of the token revocation endpoint plugin: which tokens to invalidate when an
 * access token or a refresh token is revoked, and how callers must authenticate. The
 * authentication choice is a nested enum, and each of its constants wraps one
 * KnownClientAuthenticationMethod value. getClientAuthenticationMethod unwraps the selected
 * constant into a ClientAuthenticationMethod. Lombok supplies a builder plus all-argument and
 * no-argument constructors. The two strategy fields have getters, while the enum field is read
 * only through that unwrapping method.
 */
package com.taldezo.iam.oauth2.application.configuration.revocation;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.application.configuration.token.revocation.AuthorizationInvalidationStrategyConfig;
import com.taldezo.iam.oauth2.application.configuration.token.revocation.SingleTokenInvalidationStrategyConfig;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationStrategyConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Config for https://tools.ietf.org/html/rfc7009.
 */
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Plugin(
        displayName = "OAuth 2.0 Token Revocation Endpoint",
        description = "<p><a target=\"_blank\" href=\"https://tools.ietf.org/html/rfc7009\">RFC 7009</a> Token Revocation endpoint allows clients to revoke Access and Refresh Tokens.</p>" +
                "<p>The endpoint is available under <tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/revoke</tt></p>"
)
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class OAuth2TokenRevocationConfig {

    /**
     * The annotation declares SingleTokenInvalidationStrategyConfig as the default. Objects made
     * through the builder or the constructors get no such default and hold null unless the field
     * is set.
     */
    @Getter
    @PluginProperty(
            displayName = "Access Token Revocation Strategy",
            defaultValue = SingleTokenInvalidationStrategyConfig.class,
            optional = true,
            description = "If the revoked token is an access token, this property defines which tokens to invalidate."
    )
    private TokenInvalidationStrategyConfig accessTokenInvalidationStrategy;

    /**
     * The declared default here is AuthorizationInvalidationStrategyConfig, unlike the
     * single-token default for access tokens. As with the field above, builder-made instances hold
     * null unless it is set.
     */
    @Getter
    @PluginProperty(
            displayName = "Refresh Token Revocation Strategy",
            defaultValue = AuthorizationInvalidationStrategyConfig.class,
            optional = true,
            description = "If the revoked token is a refresh token, this property defines which tokens to invalidate."
    )
    private TokenInvalidationStrategyConfig refreshTokenInvalidationStrategy;

    /**
     * The default is given as the name of the BASIC_AUTH constant of the enum below. The field has
     * no getter; callers reach it only through getClientAuthenticationMethod.
     */
    @EnumProperty(
            defaultValue = "BASIC_AUTH",
            optional = true,
            description = "<p>Enforce the client authentication of the token revocation endpoint.</p>" +
                    "<ul><li>BASIC_AUTH: Basic Authentication using the client id and secret, " +
                    "see <a href=\"https://tools.ietf.org/html/rfc6749#section-2.3.1\" target=\"_blank\">RFC 6749</a>.</li>" +
                    "<li>POST_PARAM: Authentication is done using the POST parameters <tt>client_id</tt> and" +
                    " <tt>client_secret</tt>, see <a href=\"https://tools.ietf.org/html/rfc6749#section-2.3.1\" target=\"_blank\">RFC 6749</a>.<br> " +
                    "   <b>Warning:</b> Including the client credentials in the request-body using the two parameters is <b>not recommended</b> for " +
                    "security reasons." +
                    "</li>" +
                    "<li>NONE: No authentication required (should only used for public clients without any credentials). " +
                    "However, a <tt>client_id</tt> parameter must still be provided.</li></ul>"
    )
    private TokenRevocationAuthenticationMethod authenticationMethod;

    /**
     * Returns the method wrapped by the selected constant; for example, POST_PARAM yields
     * KnownClientAuthenticationMethod.POST_PARAMETERS_CLIENT_SECRET. If authenticationMethod was
     * never set, the dereference throws NullPointerException.
     */
    @SuppressWarnings("unused")
    public ClientAuthenticationMethod getClientAuthenticationMethod() {
        return authenticationMethod.getAuthenticationMethod();
    }

    /**
     * The constant names are the values offered in configuration, while the wrapped
     * ClientAuthenticationMethod is what the rest of the code receives.
     */
    public enum TokenRevocationAuthenticationMethod {
        BASIC_AUTH(KnownClientAuthenticationMethod.BASIC_AUTH_CLIENT_SECRET),
        POST_PARAM(KnownClientAuthenticationMethod.POST_PARAMETERS_CLIENT_SECRET),
        NONE(KnownClientAuthenticationMethod.NONE);

        /**
         * The Lombok-generated getAuthenticationMethod is what the outer getter calls to unwrap
         * the constant.
         */
        @Getter
        private final ClientAuthenticationMethod authenticationMethod;

        /**
         * The mapping is fixed per constant when the enum is initialised and cannot change
         * afterwards, since the field is final.
         */
        TokenRevocationAuthenticationMethod(
                final ClientAuthenticationMethod authenticationMethod) {
            this.authenticationMethod = authenticationMethod;
        }
    }
}
