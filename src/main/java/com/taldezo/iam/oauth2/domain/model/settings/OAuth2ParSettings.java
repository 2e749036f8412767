/*
 * Immutable record of pushed authorization request settings: the request URI lifetime, the
 * authorization endpoint mode and the repository configuration.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.oauth2.application.configuration.par.OAuth2ParRequestRepositoryConfig;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2AuthorizationEndpointMode;

import java.time.Duration;

public record OAuth2ParSettings(
        Duration requestUriLifetime,
        OAuth2AuthorizationEndpointMode endpointMode,
        OAuth2ParRequestRepositoryConfig repositoryConfig
) {
}
