/*
 * Mutable Cronto push device entry: @Data gives getters, setters, a no-arguments constructor and
 * value equality, so Jackson can fill it field by field.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@JsonTypeName(PublicSelfServiceCrontoPushDeviceData.CRONTO_PUSH_DEVICE_TYPE)
public final class PublicSelfServiceCrontoPushDeviceData {
    public static final String CRONTO_PUSH_DEVICE_TYPE = "public-self-service.approval.cronto.push-device";

    @NotNull
    @Schema(description = "Label of the push device.")
    private String label;

    /**
     * Being primitive, this flag is false on a fresh instance and can never be null.
     */
    @NotNull
    @Schema(description = "Indicates, whether this is the default device.")
    private boolean defaultDevice;
}
