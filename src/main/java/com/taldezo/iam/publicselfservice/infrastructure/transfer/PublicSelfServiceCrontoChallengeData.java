/*
 * Immutable Cronto challenge assembled through its Lombok builder: the base64 cryptogram, the
 * secure channel challenge, online-validation and push flags, and the devices reached by a push.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonTypeName(PublicSelfServiceCrontoChallengeData.CRONTO_CHALLENGE_TYPE)
public class PublicSelfServiceCrontoChallengeData {
    /**
     * Type id Jackson writes for this class when its base type enables polymorphic typing.
     */
    public static final String CRONTO_CHALLENGE_TYPE = "public-self-service.approval.cronto.challenge";

    @NotNull
    @Schema(description = "Challenge image (cryptogram) in format \"image/png\" encoded into a base64 string.")
    String challengeImage;

    @NotNull
    @Schema(description = "The secure channel challenge (for use in app-to-app scenarios).")
    String secureChannelChallenge;

    /**
     * As a primitive, an unset builder field yields false, so both flags read false unless set
     * explicitly.
     */
    @NotNull
    @Schema(description = "Indicates whether \"online validation\" is available (if true, the Cronto app can directly send the OTP to the server).")
    boolean onlineValidation;

    @NotNull
    @Schema(description = "Indicates whether the challenge has been pushed directly to the device / Cronto app.")
    boolean pushed;

    /**
     * Without a not-null constraint, this list stays null when the builder never sets it.
     */
    @ArraySchema(arraySchema = @Schema(description = "Contains information about the device if the challenge has been pushed."))
    List<CrontoPushDeviceData> pushDevices;

    /**
     * Per-device entry built the same way; only the id is required.
     */
    @Value
    @Builder
    public static class CrontoPushDeviceData {

        @NotNull
        @Schema(description = "The device ID.")
        String id;

        @Schema(description = "Optional label of the push device.")
        String label;

        @Schema(description = "The device platform. One of 'IOS' or 'ANDROID'.")
        String platform;
    }
}
