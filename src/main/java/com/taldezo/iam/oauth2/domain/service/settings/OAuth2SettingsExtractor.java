package com.taldezo.iam.oauth2.domain.service.settings;

import com.taldezo.iam.oauth2.api.application.configuration.clientauthentication.OAuth2ClientAuthenticationConfig;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2GrantSettings;

import java.util.Optional;

/**
 * Extracts OAuth 2.0 settings to be used for processing a request coming from HTTP calling classes
 */
public interface OAuth2SettingsExtractor
{
    /**
     * Extracts OAuth 2.0 grant settings of current request.
     *
     * @param id identifier of the oauth2 related object whose grant settings should be extracted
     * @return The OAuth 2.0 grant settings of current request
     */
    OAuth2GrantSettings extractGrantSettings(AuthorizationServerId id);

    /**
     * Extracts OAuth 2.0 client authentication configuration of current request.
     *
     * @param id identifier of the oauth2 related object whose client authentication config should be extracted
     * @return the client authentication configuration of current request
     */
    OAuth2ClientAuthenticationConfig extractClientAuthenticationConfig(AuthorizationServerId id);

    /**
     * Extracts OpenId Connect Session Management settings of current request.
     *
     * @param id identifier of the oauth2 related object whose session management settings should be extracted
     * @return The OpenId Connect Session Management settings of current request
     */
    Optional<OpenIdConnectSessionManagementSettings> extractOpenIdConnectSessionManagementSettings(AuthorizationServerId id);
}
