package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The request sent to the Futurae server when trying to authenticate with a Mobile Auth.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class FuturaeMobileOnlyApprovalRequest extends AuthenticationRequestWithExtraInfo {

    /**
     * The unique id of the device that should be used for authentication.
     */
    @JsonProperty("device_id")
    private final String deviceId;

    /**
     * The type of the session.
     */
    @JsonProperty("type")
    private final String type;

    /**
     * URL which the mobile app should be redirected to after completing the operation.
     */
    @Nullable
    @JsonProperty("mobile_auth_redirect_uri")
    private final String mobileAuthRedirectUri;

    public FuturaeMobileOnlyApprovalRequest(String userId, @Nonnull String deviceId, @Nullable String mobileAuthRedirectUri,
            String type, ExtraInfos extraInfos) {
        // The second superclass argument is always "mobile_auth" for this request, whatever the
        // caller passes.
        super(userId, "mobile_auth", extraInfos);
        this.deviceId = deviceId;
        // May be null. NON_NULL inclusion then leaves the key out of the JSON entirely instead of
        // sending null.
        this.mobileAuthRedirectUri = mobileAuthRedirectUri;
        // This class serializes the given value as is, without checks.
        this.type = type;
    }

}
