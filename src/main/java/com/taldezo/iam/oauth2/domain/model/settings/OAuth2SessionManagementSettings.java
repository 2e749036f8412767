/*
 * Wraps the bearer access token configuration used for session management. The constructor sets it
 * and the getter exposes it.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.oauth2.application.configuration.OAuth2BearerAccessTokenConfig;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class OAuth2SessionManagementSettings {

    @Getter
    private final OAuth2BearerAccessTokenConfig accessTokenSettings;

}
