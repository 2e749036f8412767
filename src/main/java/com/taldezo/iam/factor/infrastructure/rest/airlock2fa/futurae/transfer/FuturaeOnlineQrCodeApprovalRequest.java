/*
 * Request body for an online QR code approval that adds type, redirect URI and session timeout
 * fields to the user and extra-info data. Null values among these are left out of the JSON.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@EqualsAndHashCode(callSuper = true)
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class FuturaeOnlineQrCodeApprovalRequest extends AuthenticationRequestWithExtraInfo {

    @Nullable
    @JsonProperty("type")
    private final String type;

    @Nullable
    @JsonProperty("mobile_auth_redirect_uri")
    private final String mobileAuthRedirectUri;

    @Nullable
    @JsonProperty("session_timeout")
    private final Integer sessionTimeout;

    public FuturaeOnlineQrCodeApprovalRequest(@NonNull String userId, @Nullable String mobileAuthRedirectUri, @Nullable String type,
                                              @NonNull ExtraInfos extraInfos, @Nullable Integer sessionTimeout) {
        // The fixed value "qr_code" goes to the superclass as its second argument. The type given
        // by the caller is kept separately in this class's own type field.
        super(userId, "qr_code", extraInfos);
        this.mobileAuthRedirectUri = mobileAuthRedirectUri;
        this.type = type;
        this.sessionTimeout = sessionTimeout;
    }

}
