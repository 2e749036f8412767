/*
 * Carries a Cronto push-activation challenge as step result data: a base64 image of the cryptogram
 * for screen display and an optional raw challenge string. mapify and demapify use the same two
 * keys, so a mapified instance can be restored. The constructor is package-private, so outside
 * code builds instances through of or demapify.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Optional;

@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class CrontoPushActivationChallenge implements StepResultData {

    private static final String CHALLENGE_IMAGE_KEY = "challengeImage";

    private static final String SECURE_CHANNEL_CHALLENGE_KEY = "secureChannelChallenge";

    private final String challengeImage;

    private final Optional<String> secureChannelChallenge;

    /**
     * Takes the screen cryptogram as base64 and the raw challenge string, which may be absent.
     */
    public static CrontoPushActivationChallenge of(CrontoChallenge challenge) {
        return new CrontoPushActivationChallenge(
            challenge.getCryptogramForScreen().base64image(),
            challenge.getRawChallengeString()
        );
    }

    @Override
    public MapifiedValues mapify() {
        // The secure-channel entry is written only when present, so demapify reads it back as an
        // empty Optional otherwise.
        return MapifiedValuesBuilder.mapifiedValues()
            .put(CHALLENGE_IMAGE_KEY, challengeImage)
            .putIfPresent(SECURE_CHANNEL_CHALLENGE_KEY, secureChannelChallenge)
            .build();
    }

    public static CrontoPushActivationChallenge demapify(MapifiedValues values) {
        return new CrontoPushActivationChallenge(
            values.get(CHALLENGE_IMAGE_KEY),
            values.getOptional(SECURE_CHANNEL_CHALLENGE_KEY));
    }
}
