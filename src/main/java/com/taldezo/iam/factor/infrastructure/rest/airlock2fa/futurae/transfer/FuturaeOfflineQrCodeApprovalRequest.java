package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The request sent to the Futurae server when trying to authenticate with QRCode Authentication, where QR code displayed is the
 * authentication token.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public final class FuturaeOfflineQrCodeApprovalRequest extends AuthenticationRequestWithExtraInfo {

    /**
     * Always {@code true}: the QR code is the token.
     */
    @JsonProperty("offline")
    private final boolean offline;

    /**
     * Specifies which device to use.
     */
    @JsonProperty("device_id")
    private final String deviceId;

    public FuturaeOfflineQrCodeApprovalRequest(String userId, String deviceId, ExtraInfos extraInfos) {
        // This request always uses "qr_code" for the second superclass argument.
        super(userId, "qr_code", extraInfos);
        // No constructor parameter can change this. Being primitive, it is always serialized,
        // never omitted.
        this.offline = true;
        this.deviceId = deviceId;
    }

}
