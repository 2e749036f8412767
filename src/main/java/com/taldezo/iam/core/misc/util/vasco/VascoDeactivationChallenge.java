/*
 * Immutable wrapper around the secure channel message that deactivates a device; Lombok supplies
 * the getter.
 */
package com.taldezo.iam.core.misc.util.vasco;

import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;

import lombok.Getter;

/**
 * The secure channel message that deactivates a device.
 */
@Getter
public class VascoDeactivationChallenge {

    private final SecureChannelMessage message;

    public VascoDeactivationChallenge(SecureChannelMessage message) {
        this.message = message;
    }
}
