/*
 * Step result data carrying a Cronto activation challenge: the challenge image as base64 text and
 * an optional secure channel challenge. The two convert to and from a map so the challenge can be
 * stored and rebuilt.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import java.util.Optional;

/**
 * The generated constructor takes the fields in declared order, image first and then the optional
 * secure channel challenge.
 */
@RequiredArgsConstructor
@ToString

@EqualsAndHashCode
public final class CrontoActivationChallenge implements StepResultData {
    private static final String CHALLENGE_IMAGE_KEY = "challengeImage";
    private static final String SECURE_CHANNEL_CHALLENGE_KEY = "secureChannelChallenge";
    @Getter
    private final String challengeImage;
    @Getter
    private final Optional<String> secureChannelChallenge;

    /**
     * Takes the base64 form of the device challenge's image and copies its secure channel
     * challenge as is.
     */
    public static CrontoActivationChallenge of(CrontoDeviceActivationChallenge challenge) {
        return new CrontoActivationChallenge(
                challenge.getChallengeImage().base64image(),
                challenge.getSecureChannelChallenge());
    }

    /**
     * The secure channel challenge is written only when present. demapify reads it back with
     * getOptional, so an empty value round-trips as empty.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(CHALLENGE_IMAGE_KEY, challengeImage)
                .putIfPresent(SECURE_CHANNEL_CHALLENGE_KEY, secureChannelChallenge)
                .build();
    }

    public static CrontoActivationChallenge demapify(MapifiedValues values) {
        return new CrontoActivationChallenge(
                values.get(CHALLENGE_IMAGE_KEY),
                values.getOptional(SECURE_CHANNEL_CHALLENGE_KEY));
    }
}
