/*
 * Splits a comma-separated string into trimmed entries, drops entries the ClientIp constructor
 * rejects, and returns either the first remaining address or the first one that is public.
 */
package com.taldezo.iam.common.domain.service.request.extractor;

import com.taldezo.iam.common.domain.model.request.ClientIp;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.NonNull;

public final class ClientIpExtractorUtil {

    public static Optional<ClientIp> parseFirstIpOfCommaSeparatedValue(@NonNull String stringOfIpAddresses) {
        // Blank input returns empty without splitting; a null argument is rejected by Lombok's
        // generated null check before this line runs.
        if (stringOfIpAddresses.isBlank()) {
            return Optional.empty();
        }
        return streamOfClientIps(stringOfIpAddresses)
                .findFirst();
    }

    public static Optional<ClientIp> parseFirstPublicIpOfCommaSeparatedValue(@NonNull String stringOfIpAddresses) {
        if (stringOfIpAddresses.isBlank()) {
            return Optional.empty();
        }
        // With entries a, b, c where only b passes isPublicIp, b is returned even if a parsed
        // fine.
        return streamOfClientIps(stringOfIpAddresses)
                .filter(ClientIp::isPublicIp)
                .findFirst();
    }

    private static Stream<ClientIp> streamOfClientIps(String stringOfIpAddresses) {
        // For " x , y,z" the split gives three entries, trimmed to "x", "y" and "z"; any entry the
        // constructor rejects simply vanishes from the stream, keeping the rest in order.
        return Arrays.stream(stringOfIpAddresses.split(","))
                .map(String::trim)
                .map(ClientIpExtractorUtil::parseValueToClientIp)
                .flatMap(Optional::stream);
    }

    private static Optional<ClientIp> parseValueToClientIp(String headerValue) {
        // Only IllegalArgumentException is swallowed; any other exception from the constructor
        // propagates to the caller.
        try {
            return Optional.of(new ClientIp(headerValue));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    private ClientIpExtractorUtil() {
    }
}
