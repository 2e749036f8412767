/*
 * Holds the second activation step's secure-channel message and exposes it only as an on-screen
 * Cronto image and as the raw challenge string. It persists through MapifiedValues under a single
 * "message" key, which demapify reads back to rebuild the instance.
 */
package com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation2Challenge;
import com.taldezo.iam.core.misc.cronto.Cryptogram;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Value;

@AllArgsConstructor
@Value
public class VascoCrontoActivation2Challenge implements CrontoActivation2Challenge {

    /**
     * Must match the key read in demapify, or stored challenges cannot be restored.
     */
    private static final String MESSAGE_KEY = "message";

    SecureChannelMessage secureChannelMessage;

    @Override
    public Cryptogram getCryptogramForScreen() {
        return VascoCrontoCryptogram.createCryptogramForScreen(secureChannelMessage);
    }

    @Override
    public Optional<String> getRawChallengeString() {
        return Optional.of(secureChannelMessage.getMessage());
    }

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(MESSAGE_KEY, secureChannelMessage.getMessage())
                .build();
    }


    /**
     * Inverse of mapify; the stored string passes back through the SecureChannelMessage factory.
     */
    public static VascoCrontoActivation2Challenge demapify(final MapifiedValues values) {
        return new VascoCrontoActivation2Challenge(
                values.simpleValue(MESSAGE_KEY, SecureChannelMessage::secureChannelMessage)
        );
    }
}
