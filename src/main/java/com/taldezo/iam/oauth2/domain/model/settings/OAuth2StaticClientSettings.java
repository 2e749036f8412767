package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;
import com.taldezo.iam.oauth2.domain.model.logoutaction.BackchannelLogoutClientSettings;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * The settings of a statically configured client that extend the tokens issued to it and name
 * its back-channel logout endpoint.
 */
@Builder
public record OAuth2StaticClientSettings(
        @NonNull List<String> accessTokenAudience,
        @NonNull Optional<DistributedClaims> accessTokenDistributedClaims,
        @NonNull List<CustomClaimConfig> accessTokenCustomClaimConfigs,
        @NonNull Optional<DistributedClaims> idTokenDistributedClaims,
        @NonNull List<CustomClaimConfig> idTokenCustomClaims,
        @NonNull Optional<BackchannelLogoutClientSettings> backChannelLogoutSettings) {
}
