package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

/** Data object for unenrolling a user:device from Futurae API - with correct field mapping. */
@Value
public class FuturaeUserDeviceUnenrollRequest {

    @JsonProperty("user_id")
    private final String userId;

    @JsonProperty("device_id")
    private final String deviceId;
}
