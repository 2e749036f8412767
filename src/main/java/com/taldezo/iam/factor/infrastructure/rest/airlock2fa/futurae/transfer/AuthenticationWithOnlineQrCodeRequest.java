/*
 * Request body for an online qr_code authentication, which names no device and carries an optional
 * type, redirect URI, session timeout and extra info. Null fields are omitted, so a caller can
 * send only the settings it has.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode(callSuper = true, doNotUseGetters = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class AuthenticationWithOnlineQrCodeRequest extends AuthenticationRequestWithExtraInfo {

    @Nullable
    @JsonProperty("type")
    private final String type;

    @Nullable
    @JsonProperty("mobile_auth_redirect_uri")
    private final String mobileAuthRedirectUri;

    /**
     * An Integer rather than an int, so a missing timeout stays null and is left out of the JSON,
     * unlike the usernameless request, whose int timeout is always sent.
     */
    @Nullable
    @JsonProperty("session_timeout")
    private final Integer sessionTimeout;

    public AuthenticationWithOnlineQrCodeRequest(@NonNull String userId,
                                                 @Nullable String mobileAuthRedirectUri,
                                                 @Nullable String type,
                                                 @NonNull ExtraInfos extraInfos,
                                                 @Nullable Integer sessionTimeout) {
        super(userId, "qr_code", extraInfos);
        this.mobileAuthRedirectUri = mobileAuthRedirectUri;
        this.type = type;
        this.sessionTimeout = sessionTimeout;
    }
}
