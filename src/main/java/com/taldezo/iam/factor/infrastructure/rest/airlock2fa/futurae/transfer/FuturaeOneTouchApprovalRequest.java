/*
 * Request body for a one-touch approval that adds an offline_fallback flag to the user, device,
 * type and extra-info fields passed to the superclass.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public final class FuturaeOneTouchApprovalRequest extends AuthenticationWithOneTouchRequest {
    /**
     * As a primitive boolean this flag can never be null, so the request always carries true or
     * false for it.
     */
    @JsonProperty("offline_fallback")
    private final boolean offlineFallback;

    public FuturaeOneTouchApprovalRequest(String userId, String deviceId, String type, boolean offlineFallback, ExtraInfos extraInfos) {
        super(userId, deviceId, type, extraInfos);
        this.offlineFallback = offlineFallback;
    }
}
