/*
 * Carries a device-token registration: a public key given as JWK attribute pairs plus two optional
 * free-text identifiers, with getters, setters, equals, hashCode and toString generated by Lombok
 * @Data.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.util.Map;

@Data
public final class DeviceTokenRegistrationRequest {

    /**
     * Validation rejects only a missing map, so an empty map or one with unexpected keys still
     * passes.
     */
    @NotNull
    @Schema(
        description =
            "The public key attributes according to the JSON web-key specification RFC7517 (at the moment only keys of type \"EC\" are supported)."
    )
    private Map<String, String> publicJwk;

    @Schema(
        description = "A device description (for example \"My office phone\") used to identify a device by the user or help desk (optional)."
    )
    private String label;

    @Schema(
        description = "A device serial number (for example \"XYZ10983482347\") used to identify a device by the user or help desk (optional)."
    )
    private String serial;

    private DeviceTokenRegistrationRequest() {}

}
