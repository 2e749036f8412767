/*
 * Maps the JSON answer to an enrollment call and skips unknown keys. The expiration key arrives as
 * epoch seconds; the two annotated accessor methods convert it to and from the Instant field,
 * which Jackson itself never touches. The builder and all-args constructor let code create
 * instances directly.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeAuthApiEnrollmentResponse {

    @NotNull
    @JsonProperty("activation_code")
    private String activationCode;
    @NotNull
    @JsonProperty("activation_qrcode_url")
    private String activationQrCodeUrl;
    @NotNull
    @JsonProperty("activation_qrcode_data_uri")
    private String activationQrCodeDataUri;
    @NotNull
    @JsonProperty("activation_universal_link")
    private String activationUniversalLink;
    @NotNull
    @JsonProperty("activation_code_uri")
    private String activationCodeUri;
    @Nullable
    @JsonProperty("activation_code_short")
    private String activationCodeShort;
    @NotNull
    @JsonIgnore // not used => parsed by setter/getter
    private Instant expiration;
    @NotNull
    @JsonProperty("user_id")
    private String userId;
    @NotNull
    @JsonProperty("username")
    private String username;
    @Nullable
    @JsonProperty("device_id")
    private String deviceId;
    @NotNull
    @JsonProperty("enrollment_id")
    private String enrollmentId;

    /**
     * Writes expiration as whole epoch seconds, so fractions are dropped: 1700000000.9 seconds
     * becomes 1700000000. Throws NullPointerException if expiration was never set.
     */
    @NotNull
    @JsonProperty("expiration")
    public long getExpirationTimestamp() {
        return expiration.getEpochSecond();
    }

    /**
     * Jackson reads the expiration key through this method, so a value of 60 becomes an Instant
     * one minute after the epoch.
     */
    @NotNull
    @JsonProperty("expiration")
    public void setExpiration(long timestamp) {
        expiration = Instant.ofEpochSecond(timestamp);
    }

}
