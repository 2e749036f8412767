/*
 * Holds the first activation step's secure-channel message together with a separate challenge
 * string. It renders the message as a Cronto image for screen or print through
 * VascoCrontoCryptogram. It round-trips both values through MapifiedValues: mapify writes them
 * under the "message" and "challenge" keys, and demapify reads the same keys back, so both key
 * constants must stay unchanged for stored challenges to reload.
 */
package com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation1Challenge;
import com.taldezo.iam.core.misc.cronto.Cryptogram;

import java.util.Optional;

import lombok.Value;

@Value
public class VascoCrontoActivation1Challenge implements CrontoActivation1Challenge {

    private static final String MESSAGE_KEY = "message";
    private static final String CHALLENGE_KEY = "challenge";

    SecureChannelMessage secureChannelMessage;
    String challenge;

    @Override
    public Cryptogram getCryptogramForScreen() {
        return VascoCrontoCryptogram.createCryptogramForScreen(secureChannelMessage);
    }

    @Override
    public Cryptogram getCryptogramForPrinting() {
        return VascoCrontoCryptogram.createCryptogramForPrinting(secureChannelMessage);
    }

    /**
     * The raw string is the message text, not the challenge field.
     */
    @Override
    public Optional<String> getRawChallengeString() {
        return Optional.of(secureChannelMessage.getMessage());
    }

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(MESSAGE_KEY, secureChannelMessage.getMessage())
                .put(CHALLENGE_KEY, challenge)
                .build();
    }

    /**
     * Inverse of mapify: the message string is wrapped again by the SecureChannelMessage factory,
     * while the challenge is taken back as a plain string.
     */
    public static VascoCrontoActivation1Challenge demapify(final MapifiedValues values) {
        return new VascoCrontoActivation1Challenge(
                values.simpleValue(MESSAGE_KEY, SecureChannelMessage::secureChannelMessage),
                values.get(CHALLENGE_KEY)
        );
    }
}
