/*
 * Immutable response payload for a Cronto challenge: a base64 PNG image, a secure-channel
 * challenge, flags for online validation and push, and the devices the challenge was pushed to.
 * Lombok @Value makes every field private and final with getters, and @Builder supplies the fluent
 * builder used to create it.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Builder
@Value
@JsonTypeName(TransactionApprovalCrontoChallengeData.TRANSACTION_APPROVAL_CRONTO_CHALLENGE_TYPE)
public class TransactionApprovalCrontoChallengeData {

    public static final String TRANSACTION_APPROVAL_CRONTO_CHALLENGE_TYPE = "transaction-approval.cronto.challenge";

    @Schema(description = "Challenge image (cryptogram) in format \"image/png\" encoded into a base64 string.")
    @NotNull String challengeImage;

    @Schema(description = "The secure channel challenge (for use in app-to-app scenarios).")
    @NotNull String secureChannelChallenge;

    @Schema(description = "Indicates whether \"online validation\" is available (if true, the Cronto app can directly send the OTP to the server).")
    @NotNull boolean onlineValidation;

    @Schema(description = "Indicates whether the challenge has been pushed directly to the device / Cronto app.")
    @NotNull boolean pushed;

    @ArraySchema(arraySchema = @Schema(description = "Contains information about the device if the challenge has been pushed."))
    List<CrontoPushDeviceData> pushDevices;

    @Value
    @Builder
    public static class CrontoPushDeviceData {

        @Schema(description = "The device ID.")
        @NonNull
        String id;

        @Schema(description = "Optional label of the push device.")
        String label;

        @Schema(description = "The device platform. One of 'IOS' or 'ANDROID'.")
        String platform;
    }

}
