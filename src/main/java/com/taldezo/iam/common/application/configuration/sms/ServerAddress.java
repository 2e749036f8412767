/*
 * Splits a "host:port" string into a domain name and an integer port; the private constructor
 * leaves parseFrom as the only way to create one.
 */
package com.taldezo.iam.common.application.configuration.sms;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
class ServerAddress {

    @NonNull
    private final String domainName;
    private final int port;

    /**
     * "host:25" gives port 25, while "host", "a:b:c", "host:" (split drops the trailing empty
     * part) and "host:x" give empty; null input fails in split.
     */
    static Optional<ServerAddress> parseFrom(final String addressToParse) {
        final String[] parts = addressToParse.split(":");
        try {
            if (parts.length == 2) {
                return Optional.of(new ServerAddress(parts[0], Integer.parseInt(parts[1])));
            }
        } catch (final NumberFormatException e) {
            return Optional.empty();
        }
        return Optional.empty();
    }
}
