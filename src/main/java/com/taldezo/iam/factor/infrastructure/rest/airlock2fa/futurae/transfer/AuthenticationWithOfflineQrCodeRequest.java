/*
 * Request body for an offline qr_code authentication on a given device, which always sends offline
 * as true alongside the user, device and extra info.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class AuthenticationWithOfflineQrCodeRequest extends AuthenticationRequestWithExtraInfo {

    /**
     * A constant initializer, so every instance serializes offline as true and equals compares it
     * too.
     */
    @JsonProperty("offline")
    private final boolean offline = true;

    @JsonProperty("device_id")
    private final String deviceId;

    public AuthenticationWithOfflineQrCodeRequest(String userId, String deviceId, ExtraInfos extraInfos) {
        super(userId, "qr_code", extraInfos);
        this.deviceId = deviceId;
    }

}
