/*
 * Immutable pair of optional access-token and ID-token settings for the hybrid flow, created only
 * through the Lombok builder on the private constructor, which rejects a configuration with
 * neither.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.google.common.base.Preconditions;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
public class HybridFlowSettings {

    private Optional<OAuth2AccessTokenSettings> accessTokenSettings;

    private Optional<OpenIdConnectIdTokenSettings> idTokenSettings;

    @Builder
    private HybridFlowSettings(@NonNull Optional<OAuth2AccessTokenSettings> accessTokenSettings, @NonNull Optional<OpenIdConnectIdTokenSettings> idTokenSettings) {
        // Throws IllegalArgumentException when both are empty; Lombok's @NonNull has already
        // thrown NullPointerException if either Optional itself is null.
        Preconditions.checkArgument(
            accessTokenSettings.isPresent() || idTokenSettings.isPresent(),
            "With hybrid flow either an access token or an ID token configuration must be present."
        );
        this.accessTokenSettings = accessTokenSettings;
        this.idTokenSettings = idTokenSettings;
    }

}
