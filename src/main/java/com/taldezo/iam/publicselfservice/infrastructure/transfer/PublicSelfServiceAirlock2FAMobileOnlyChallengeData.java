/*
 * Immutable challenge for the mobile-only Airlock 2FA flow, carrying just the URI the mobile app
 * opens; @Value gives it a getter, an all-arguments constructor and value equality.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(PublicSelfServiceAirlock2FAMobileOnlyChallengeData.AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_TYPE)
public class PublicSelfServiceAirlock2FAMobileOnlyChallengeData {
    /**
     * Type id Jackson emits for this class under polymorphic typing; unlike the offline challenge
     * id, it adds a mobile-only segment.
     */
    public static final String AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_TYPE = "public-self-service.airlock-2fa.mobile-only.challenge";

    @NotNull
    @Schema(description = "URI that contains the challenge to approve by the authenticating mobile app. In scenarios where the authentication is performed by a dedicated authentication app, such as the Airlock 2FA app, the URI can also be used to perform the switch from the initiating app to the authentication app.")
    String authUri;
}
