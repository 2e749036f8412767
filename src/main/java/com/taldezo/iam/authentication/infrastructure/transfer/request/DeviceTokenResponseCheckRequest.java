/*
 * Holds a single JWT submitted for verification of a device-token response.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public final class DeviceTokenResponseCheckRequest {

    @NotNull
    @Size(min = 1, max = 100000)
    @Schema(description = "The JWT to be verified.", minLength = 1, maxLength = 100000)
    private String jwt;

}
