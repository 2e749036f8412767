/*
 * Request body for a mobile_auth authentication sent to one device, with an optional type,
 * redirect URI and extra info; null fields are left out of the JSON.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode(callSuper = true, doNotUseGetters = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class AuthenticationWithMobileAuthRequest extends AuthenticationRequestWithExtraInfo {

    @JsonProperty("device_id")
    private final String deviceId;

    @Nullable
    @JsonProperty("type")
    private final String type;

    @Nullable
    @JsonProperty("mobile_auth_redirect_uri")
    private final String mobileAuthRedirectUri;

    public AuthenticationWithMobileAuthRequest(@NonNull String userId,
                                               @Nonnull String deviceId,
                                               @Nullable String mobileAuthRedirectUri,
                                               @Nullable String type,
                                               ExtraInfos extraInfos) {
        super(userId, "mobile_auth", extraInfos);
        this.deviceId = deviceId;
        this.mobileAuthRedirectUri = mobileAuthRedirectUri;
        this.type = type;
    }
}
