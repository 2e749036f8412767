/*
 * Immutable wrapper around a secure-channel message string; instances come only from the private
 * constructor's static factory.
 */
package com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SecureChannelMessage {

    String message;

    public static SecureChannelMessage secureChannelMessage(@NonNull final String message) {
        return new SecureChannelMessage(message);
    }

    @Override
    public String toString() {
        // Returns the bare message text, so string concatenation, as in the cryptogram debug log,
        // prints the full message.
        return message;
    }
}
