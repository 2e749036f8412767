/*
 * Maps the JSON reply that describes one Futurae Auth API device and ignores unknown keys. The
 * builder and all-args constructor also let code create instances without parsing JSON.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * DTO of the Futurae Auth API device response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FuturaeAuthApiDeviceResponse {

    /**
     * The NotNull marks take effect only when a Bean Validation validator checks the object;
     * Jackson still fills a missing key with null.
     */
    @NotNull
    @JsonProperty("device_id")
    private String deviceId;

    @NotNull
    @JsonProperty("display_name")
    private String displayName;

    @NotNull
    @JsonProperty("enrolled_at")
    private Long enrolledAt;

    @NotNull
    @JsonProperty("capabilities")
    private List<String> capabilities;

    /**
     * Each field from here down is marked Nullable and stays null when its key is missing from the
     * reply.
     */
    @Nullable
    @JsonProperty("type")
    private String type;

    @Nullable
    @JsonProperty("version")
    private String version;

    /**
     * The Boolean is boxed, so a missing version_supported key stays null rather than becoming
     * false.
     */
    @Nullable
    @JsonProperty("version_supported")
    private Boolean versionSupported;

    @Nullable
    @JsonProperty("migrated_from_device_id")
    private String migratedFromDeviceId;

}
