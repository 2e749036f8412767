/*
 * Configures the session management endpoint with two parts: how the bearer access token is read
 * from the request, and which custom session attributes the endpoint may add or change. The
 * attributes are listed as OAuth2CustomSessionAttributeConfig entries.
 */
package com.taldezo.iam.oauth2.application.configuration.session;

import com.taldezo.iam.oauth2.application.configuration.OAuth2BearerAccessTokenConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
@Plugin(description = "Configuration for the OAuth 2.0 / OpenID Connect Session Management Endpoint where users " +
        "can list, delete or modify their current OAuth 2.0 / OpenID Connect sessions.",
        displayName = "OAuth 2.0 Session Management Endpoint")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2SessionManagementEndpointConfig {

    /**
     * The OAuth2BearerAccessTokenConfig default is only plugin metadata. A builder that never sets
     * this field leaves it null.
     */
    @PluginProperty(description = "Plugin defining how the Access Token is extracted from the request header.",
            defaultValue = OAuth2BearerAccessTokenConfig.class,
            optional = true)
    @Getter
    private OAuth2BearerAccessTokenConfig accessTokenConfig;

    @PluginListProperty(description = "List of allowed OAuth 2.0 custom session attributes. This endpoint can" +
            " only add or modify custom session attributes listed here.",
            optional = true)
    @Getter
    @Singular
    private List<OAuth2CustomSessionAttributeConfig> customSessionAttributes;
}
