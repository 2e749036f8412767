package com.taldezo.iam.authentication.infrastructure.transfer.request;

import static lombok.AccessLevel.PRIVATE;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * DTO (data transfer object) of an Airlock2FAOfflineQrCodeCheckRequest.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = PRIVATE)
public final class Airlock2FAOfflineQrCodeCheckRequest {

    /**
     * The Offline QR Code OTP to be checked
     */
    @NotNull
    @Size(max = 40)
    @Schema(maxLength = 40, description = "The Offline QR Code OTP to be checked.")
    String otp;
}
