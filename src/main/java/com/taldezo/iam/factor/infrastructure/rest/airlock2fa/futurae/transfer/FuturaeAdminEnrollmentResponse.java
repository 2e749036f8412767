/*
 * Binds an enrollment reply in JSON to a Lombok bean, ignoring unknown keys and mapping snake_case
 * keys through @JsonProperty. The two time fields are kept as Instant, but they travel in JSON as
 * epoch-second numbers through the timestamp accessors below.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeAdminEnrollmentResponse {

    @NotNull
    @JsonProperty("activation_qrcode_url")
    private String activationQrCodeUrl;

    @NotNull
    @JsonProperty("activation_code")
    private String activationCode;

    @JsonProperty("activation_code_short")
    private String activationCodeShort;

    @NotNull
    @JsonProperty("user_id")
    private String userId;

    @NotNull
    @JsonProperty("status")
    private String status;

    @JsonProperty("enrolled_device_id")
    private String enrolledDeviceId;

    @NotNull
    @JsonIgnore
    private Instant expiresAt;

    @NotNull
    @JsonIgnore
    private Instant createdAt;

    /**
     * Writes whole epoch seconds and drops any fraction, so an Instant 1.9 s after the epoch
     * writes 1. A null Instant writes null.
     */
    @JsonProperty("expires_at")
    public Long getExpiresAtTimestamp() {
        return expiresAt == null ? null : expiresAt.getEpochSecond();
    }

    /**
     * A JSON null, or a missing key, leaves expiresAt null. A value of 1 reads as one second after
     * the epoch.
     */
    @JsonProperty("expires_at")
    public void setExpiresAtTimestamp(Long timestamp) {
        this.expiresAt = timestamp == null ? null : Instant.ofEpochSecond(timestamp);
    }

    @JsonProperty("created_at")
    public void setCreatedAtTimestamp(Long timestamp) {
        this.createdAt = timestamp == null ? null : Instant.ofEpochSecond(timestamp);
    }

    @JsonProperty("created_at")
    public Long getCreatedAtTimestamp() {
        return createdAt == null ? null : createdAt.getEpochSecond();
    }
}
