/*
 * Binds the reply to starting an enrollment: a QR-code URL, an activation-code URI and a user id,
 * read from snake_case JSON keys while unknown keys are ignored. Lombok generates the accessors,
 * equality and both constructors.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeAdminStartEnrollmentResponse {
    @NotNull
    @JsonProperty("activation_qrcode_url")
    private String activationQrCodeUrl;

    @NotNull
    @JsonProperty("activation_code_uri")
    private String activationCodeUri;

    @NotNull
    @JsonProperty("user_id")
    private String userId;
}
