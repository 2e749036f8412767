/*
 * Result of a Cronto check, created through one of three factories. A valid response carries the
 * device's platform code and ID. Invalid and rejected responses both carry platform code -1 and no
 * device ID.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.core.misc.cronto.CrontoResponse;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoDeviceToken;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class VascoCrontoResponse implements CrontoResponse {

    private final boolean valid;

    /**
     * Whether the response has been rejected by the user.
     */
    private final boolean rejected;

    /**
     * The code used by the platform which authenticated the deviceId.
     */
    private final int platformCode;

    private final Optional<VascoCrontoDeviceId> deviceId;

    @Override
    public boolean isValid() {
        // A response counts as valid only when it was not also rejected. createRejectedResponse
        // sets valid=false anyway, so rejected responses are told apart only through isRejected.
        return valid && !rejected;
    }

    @Override
    public boolean isRejected() {
        return rejected;
    }

    @Override
    public int getPlatformCode() {
        return platformCode;
    }

    @Override
    public Optional<VascoCrontoDeviceId> getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        // Rejected responses also print as INVALID because valid is false; a valid response reads
        // its device ID with orElseThrow, which createValidResponse always fills.
        if (!valid) {
            return "INVALID response";
        } else {
            return ("VALID reponse, deviceID = " + deviceId.orElseThrow().getDisplayId());
        }
    }

    public static VascoCrontoResponse createInvalidResponse() {
        return builder()
                .valid(false)
                .rejected(false)
                .platformCode(-1)
                .deviceId(Optional.empty())
                .build();
    }

    public static VascoCrontoResponse createValidResponse(VascoCrontoDeviceToken device) {
        return builder()
                .valid(true)
                .rejected(false)
                .platformCode(device.getPlatformCode())
                .deviceId(Optional.of(device.getDeviceId()))
                .build();
    }

    public static VascoCrontoResponse createRejectedResponse() {
        return builder()
                .valid(false)
                .rejected(true)
                .platformCode(-1)
                .deviceId(Optional.empty())
                .build();
    }
}
