package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.device;

import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Data;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = PRIVATE)
@Data
@JsonTypeName(DeviceRegistrationRequest.MY_DEVICE_TOKEN_ADD_TYPE)
public final class DeviceRegistrationRequest {
    /**
     * This is the JSON type id for this payload; clients must send exactly this string.
     */
    public static final String MY_DEVICE_TOKEN_ADD_TYPE = "my.token.device-token.add";

    /**
     * Map of 'public key attributes' according to the JSON web-key specification <a href="https://tools.ietf.org/html/rfc7517">RFC7517</a>.
     */
    @NotNull
    @Schema(description = "The public key attributes according to the JSON web-key specification RFC7517 (at the moment only keys of type \"EC\" are supported).")
    Map<String, String> publicJwk;

    /**
     * Free text field to describe a device, e.g. "My office phone".
     */
    @Schema(description = "A device description (for example \"My office phone\") used to identify a device by the user or help desk (optional).")
    String label;

    /**
     * Free text field to describe the serial number of the device.
     */
    @Schema(description = "A device serial number (for example \"XYZ10983482347\") used to identify a device by the user or help desk (optional).")
    String serial;

    private DeviceRegistrationRequest() {
    }
}
