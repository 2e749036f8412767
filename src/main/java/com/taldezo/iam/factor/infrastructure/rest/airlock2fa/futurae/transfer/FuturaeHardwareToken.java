/*
 * Jackson-mapped hardware token record with a builder; snake_case JSON keys map onto camelCase
 * fields, and unknown keys are skipped.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(builderClassName = "FuturaeHardwareTokenBuilder", toBuilder = false)
@JsonIgnoreProperties( ignoreUnknown = true)
public class FuturaeHardwareToken {

    @JsonProperty("hwtoken_id")
    private String hardwareTokenId;
    @JsonProperty("serial_number")
    private String serialNumber;
    @JsonProperty("manufacturer")
    private String manufacturer;
    @JsonProperty("model")
    private String model;
    @JsonProperty("token_type")
    private String tokenType;
    @JsonProperty("activation_code")
    private String activationCode;
    /**
     * Null when the key is absent or null in the JSON.
     */
    @JsonProperty("enrolled_device_ids")
    @Nullable
    private List<String> enrolledDeviceIds;
    /**
     * A missing created_at reads as 0 because the field is a primitive long.
     */
    @JsonProperty("created_at")
    private long createdAt;
    /**
     * Boxed Long, so a missing archived_at stays null rather than becoming 0.
     */
    @JsonProperty("archived_at")
    private Long archivedAt;

}
