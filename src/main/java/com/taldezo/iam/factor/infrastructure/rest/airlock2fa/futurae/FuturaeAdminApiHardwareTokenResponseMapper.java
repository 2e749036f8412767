/*
 * Converts Futurae hardware token transfer objects into domain tokens. Each token's id and device
 * ids are wrapped in their domain types, and serial number, manufacturer and model are passed as
 * they are. The nullable activation code and archive time become Optionals. Timestamps arrive as
 * seconds since the epoch and become Instants. Like the other mappers, the class is static-only
 * and cannot be instantiated.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenId;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeHardwareToken;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class FuturaeAdminApiHardwareTokenResponseMapper {

    private FuturaeAdminApiHardwareTokenResponseMapper() {
        throw new AssertionError();
    }

    /**
     * Maps tokens one by one in the collection's iteration order. An empty collection gives an
     * empty list, and a null collection fails at stream().
     */
    public static List<Airlock2FAAdminHardwareToken> mapToTokens(Collection<FuturaeHardwareToken> tokens) {
        return tokens.stream()
                .map(FuturaeAdminApiHardwareTokenResponseMapper::toToken)
                .collect(Collectors.toList());
    }

    private static Airlock2FAAdminHardwareToken toToken(FuturaeHardwareToken token) {
        return new Airlock2FAAdminHardwareToken(
                Airlock2FAHardwareTokenId.airlock2FAHardwareTokenId(token.getHardwareTokenId()),
                token.getSerialNumber(),
                token.getManufacturer(),
                token.getModel(),
                mapEnrolledDeviceIds(token.getEnrolledDeviceIds()),
                Optional.ofNullable(token.getActivationCode()),
                Instant.ofEpochSecond(token.getCreatedAt()),
                Optional.ofNullable(token.getArchivedAt())
                        .map(Instant::ofEpochSecond)
        );
    }

    /**
     * A missing device id list becomes an empty list, so the domain token always gets a list and
     * never null.
     */
    private static List<Airlock2FADeviceId> mapEnrolledDeviceIds(@Nullable List<String> enrolledDeviceIds) {
        if (enrolledDeviceIds == null) {
            return List.of();
        }
        return enrolledDeviceIds.stream()
                .map(Airlock2FADeviceId::airlock2FADeviceId)
                .collect(Collectors.toList());
    }
}
