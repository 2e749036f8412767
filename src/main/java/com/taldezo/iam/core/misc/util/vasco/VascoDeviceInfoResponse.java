/*
 * Adds the device id and platform code read from a device code to the generic Vasco library
 * result.
 */
package com.taldezo.iam.core.misc.util.vasco;

import lombok.Getter;

/**
 * The result of a device code check during activation. When valid, it carries the device id and the
 * platform code (device type) that the library read from the code.
 */
@Getter
public class VascoDeviceInfoResponse extends VascoResponse {

    private final String deviceId;
    private final int platformCode;

    public VascoDeviceInfoResponse(boolean valid, int returnCode, String errorMessage) {
        // For a result without device data, the id is null and the platform code is 0. Here those
        // values only mean the data is absent.
        this(valid, returnCode, errorMessage, null, 0);
    }

    public VascoDeviceInfoResponse(boolean valid, int returnCode, String errorMessage, String deviceId, int platformCode) {
        super(valid, returnCode, errorMessage);
        this.deviceId = deviceId;
        this.platformCode = platformCode;
    }
}
