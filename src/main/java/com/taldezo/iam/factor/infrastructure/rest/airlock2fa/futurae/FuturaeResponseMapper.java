/*
 * Static helpers that translate string codes from 2FA service responses into domain capabilities,
 * factor sets and timestamps. Codes that have no mapping are dropped instead of causing a failure,
 * and allowed factors are logged when they are skipped. The class cannot be instantiated.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceCapability;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FuturaeResponseMapper {

    private static final ELogger LOG = ELoggerFactory.getLogger(FuturaeResponseMapper.class);

    /**
     * Unknown codes become empty Optionals and vanish, and distinct keeps the first occurrence in
     * order. For example, ["mobile_totp","hwtoken_totp","approve","x"] gives [TOTP, ONE_TOUCH]. A
     * null list or a null element throws NullPointerException.
     */
    public static List<Airlock2FADeviceCapability> mapCapabilities(final List<String> capabilities) {
        return capabilities.stream()
                .map(FuturaeResponseMapper::mapCapability)
                .flatMap(Optional::stream)
                .distinct()
                .collect(Collectors.toList());
    }

    private static Optional<Airlock2FADeviceCapability> mapCapability(final String capability) {
        switch (capability) {
            case "approve":
                return Optional.of(Airlock2FADeviceCapability.ONE_TOUCH);
            case "mobile_totp":
            case "hwtoken_totp":
                return Optional.of(Airlock2FADeviceCapability.TOTP);
            case "qr_code":
                return Optional.of(Airlock2FADeviceCapability.QR_CODE);
            default:
                return Optional.empty();
        }
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private FuturaeResponseMapper() {
        throw new AssertionError();
    }

    /**
     * A null array yields an empty factor set rather than an error. Each code can expand to
     * several factors before collection.
     */
    public static Airlock2FAFactorSet mapAllowedFactors(final @Nullable String[] allowedFactors) {
        return Airlock2FAFactorSet.of(
                Optional.ofNullable(allowedFactors)
                        .stream()
                        .flatMap(Stream::of)
                        .flatMap(FuturaeResponseMapper::mapAllowedFactor)
                        .collect(Collectors.toList()));
    }

    public static Stream<Airlock2FAFactor> mapAllowedFactor(final String allowedFactor) {
        switch (allowedFactor) {
            case "approve":
                return Stream.of(Airlock2FAFactor.ONE_TOUCH);
            case "qr_code":
                // A single "qr_code" code enables both the offline and the online QR factor.
                return Stream.of(Airlock2FAFactor.OFFLINE_QR_CODE, Airlock2FAFactor.ONLINE_QR_CODE);
            case "mobile_totp":
            case "hwtoken_totp":
            case "passcode":
                return Stream.of(Airlock2FAFactor.PASSCODE);
            case "mobile_auth":
                return Stream.of(Airlock2FAFactor.MOBILE_ONLY);
        }
        // Reached only when no case returned. The code is logged at debug level and contributes
        // nothing to the set.
        LOG.debug("Ignoring unsupported Airlock 2FA factor (not a problem): " + allowedFactor);
        return Stream.empty();
    }

    /**
     * Interprets the value as whole seconds since the epoch, so 0 gives 1970-01-01T00:00:00Z. A
     * null argument throws NullPointerException when it is unboxed.
     */
    public static Instant mapEnrolledAt(final Long enrolledAt) {
        return Instant.ofEpochSecond(enrolledAt);
    }
}
