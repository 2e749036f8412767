/*
 * Immutable response payload describing a Cronto authentication challenge: the cryptogram image, a
 * secure channel challenge, and whether and to which devices it was pushed. Lombok generates
 * getters, an all-arguments constructor and a builder.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Challenge data for Cronto authentication, including information on whether the challenge
 * has been pushed to the user's device(s).
 */
@JsonTypeName(CrontoChallengeData.CRONTO_CHALLENGE_TYPE)
@Value
@Builder
public class CrontoChallengeData {

    public static final String CRONTO_CHALLENGE_TYPE = "authentication.cronto.challenge";

    @Schema(description = "Challenge image (cryptogram) in format \"image/png\" encoded into a base64 string.")
    @NonNull
    String challengeImage;

    @Schema(description = "The secure channel challenge (for use in app-to-app scenarios).")
    @NonNull
    String secureChannelChallenge;

    @Schema(description = "Indicates whether \"online validation\" is available " +
            "(if true, the Cronto app can directly send the OTP to the server).")
    boolean onlineValidation;

    @Schema(description = "Indicates whether the challenge has been pushed directly to the device / Cronto app.")
    boolean pushed;

    @Schema(description = "Optional login ID that has been pushed to the device. "
            + "Only set if the challenge has been pushed directly and login ID generation is enabled.")
    String pushLoginId;

    /**
     * The list has no null check, so callers may leave it unset.
     */
    @ArraySchema(arraySchema = @Schema(description = "Contains information about the device if the challenge has been pushed."))
    List<CrontoChallengePushDeviceData> pushDevices;

    /**
     * Immutable, builder-built entry for one push device. Only the id is null-checked, and
     * platform is a plain String, so nothing here enforces the two named values.
     */
    @Value
    @Builder
    public static class CrontoChallengePushDeviceData {

        @Schema(description = "The device ID.")
        @NonNull
        String id;

        @Schema(description = "Optional label of the push device.")
        String label;

        @Schema(description = "The device platform. One of 'IOS' or 'ANDROID'.")
        String platform;
    }
}
