/*
 * Wraps a deactivation challenge's secure-channel message, offered as an on-screen Cronto image or
 * as the raw message string; unlike the activation challenges, it has no mapify or demapify pair.
 */
package com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto;

import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.misc.cronto.Cryptogram;

import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class VascoCrontoDeactivationChallenge implements CrontoDeactivationChallenge {

    private final SecureChannelMessage secureChannelMessage;

    @Override
    public Cryptogram getCryptogramForScreen() {
        return VascoCrontoCryptogram.createCryptogramForScreen(secureChannelMessage);
    }

    @Override
    public Optional<String> getRawChallengeString() {
        return Optional.of(secureChannelMessage.getMessage());
    }

}
