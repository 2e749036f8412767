/*
 * Converts a parsed pre-authentication response into the domain answer. The result string is
 * matched against the known pre-authentication results, devices are mapped only for an 'auth'
 * result, and allowed factors and user status fall back to empty values when absent. Device
 * mapping returns a failure listing blank-named devices, and mapFrom passes that failure straight
 * through instead of building an answer. An unknown result value, or an 'auth' result without
 * devices, raises an authentication exception. Only iOS, Android and hardware-token devices are
 * kept; devices of any other type are dropped.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceType;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.UserStatus;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiDeviceResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaePreAuthenticationResponse;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FuturaeAuthApiPreAuthenticationResponseMapper {

    @Inject
    public FuturaeAuthApiPreAuthenticationResponseMapper() {}

    /**
     * The result is resolved first, so an unsupported value throws before any device is inspected.
     * For example, a result of 'foo' fails with "Unsupported pre-authentication result 'foo'".
     */
    public Result<Airlock2FAPreAuthenticationService.PreAuthenticationAnswer, DevicesWithInvalidName> mapFrom(FuturaePreAuthenticationResponse futuraeResponse) throws Airlock2FAAuthenticationException {
        final Airlock2FAPreAuthenticationService.PreAuthenticationResult preAuthResult = Stream.of(Airlock2FAPreAuthenticationService.PreAuthenticationResult.values())
                .filter(result -> result.getValue().equals(futuraeResponse.getResult()))
                .findFirst()
                .orElseThrow(() -> Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
                        String.format("Unsupported pre-authentication result '%s'", futuraeResponse.getResult())));

        var devices = mapDevices(futuraeResponse);

        // A blank-name failure short-circuits here, so no partial answer is built and the caller
        // gets the offending devices.
        if (devices.isFailure()) {
            return Result.failure(devices.getFailure());
        }

        return Result.result(new Airlock2FAPreAuthenticationService.PreAuthenticationAnswer(
                mapAllowedFactors(futuraeResponse),

                preAuthResult,

                mapUserStatus(futuraeResponse),

                devices.get()));
    }

    /**
     * A null factor list falls back to Airlock2FAFactorSet.of() with no factors, rather than
     * passing null on.
     */
    private Airlock2FAFactorSet mapAllowedFactors(FuturaePreAuthenticationResponse futuraeResponse) {
        return Optional.ofNullable(futuraeResponse.getAllowedFactors())
                .map(FuturaeResponseMapper::mapAllowedFactors)
                .orElseGet(Airlock2FAFactorSet::of);
    }

    /**
     * An unknown or missing status gives an empty Optional, unlike the result field, which throws
     * on an unknown value.
     */
    private Optional<UserStatus> mapUserStatus(FuturaePreAuthenticationResponse futuraeResponse) {
        return Stream.of(UserStatus.values())
                .filter(userStatus -> userStatus.getValue().equals(futuraeResponse.getUserStatus()))
                .findFirst();
    }

    private static Result<Airlock2FADevices, DevicesWithInvalidName> mapDevices(FuturaePreAuthenticationResponse response) {
        if (Airlock2FAPreAuthenticationService.PreAuthenticationResult.AUTH.getValue().equals(response.getResult())) {
            final var futuraeDevices = response.getDevices();

            // An 'auth' result must carry at least one device, and null and an empty array are
            // both treated as a broken response.
            if (futuraeDevices == null || futuraeDevices.length == 0) {
                throw Airlock2FAAuthenticationException
                        .airlock2FAAuthenticationException("Pre-authentication response with result 'auth' is missing device list");
            }

            // The blank-name check covers every device, including ones of unsupported type that
            // would be dropped below. A single such device therefore blocks the whole answer.
            var devicesWithInvalidNames = Arrays.stream(futuraeDevices).filter(device -> device.getDisplayName().isBlank()).toList();
            if (!devicesWithInvalidNames.isEmpty()) {
                return Result.failure(new DevicesWithInvalidName(devicesWithInvalidNames));
            }

            // Devices whose type maps to nothing are filtered out here, which is what lets
            // mapDevice call get() on the type unchecked. The list can end up empty even though
            // the response had devices.
            List<Airlock2FAAuthDevice> devices = Arrays.stream(futuraeDevices)
                    .filter(futuraeAuthApiDeviceResponse -> mapDeviceType(futuraeAuthApiDeviceResponse.getType()).isPresent())
                    .map(FuturaeAuthApiPreAuthenticationResponseMapper::mapDevice)
                    .collect(Collectors.toList());

            return Result.result(Airlock2FADevices.of(devices));
        } else {
            // When pre-auth result is e.g. 'enroll' or other, we do not expect devices and leave the method.
            return Result.result(Airlock2FADevices.of());
        }
    }

    private static Airlock2FAAuthDevice mapDevice(FuturaeAuthApiDeviceResponse futuraeDevice) {
        return Airlock2FAAuthDevice.builder()
                .id(Airlock2FADeviceId.airlock2FADeviceId(futuraeDevice.getDeviceId()))
                .deviceType(mapDeviceType(futuraeDevice.getType()).get())
                .displayName(Airlock2FADeviceDisplayName.airlock2FADeviceDisplayName(futuraeDevice.getDisplayName()))
                .capabilities(FuturaeResponseMapper.mapCapabilities(futuraeDevice.getCapabilities()))
                .enrolledAt(FuturaeResponseMapper.mapEnrolledAt(futuraeDevice.getEnrolledAt()))
                .migratedFrom(Optional.ofNullable(futuraeDevice.getMigratedFromDeviceId()).map(Airlock2FADeviceId::airlock2FADeviceId))
                .build();
    }

    /**
     * Matching is exact and case-sensitive: 'ios' maps to IOS, but 'iOS', any other string and
     * null all yield empty rather than an exception.
     */
    public static Optional<Airlock2FADeviceType> mapDeviceType(String type) {
        if (type == null) {
            return Optional.empty();
        }

        return switch (type) {
            case "ios" -> Optional.of(Airlock2FADeviceType.IOS);
            case "android" -> Optional.of(Airlock2FADeviceType.ANDROID);
            case "hwtoken" -> Optional.of(Airlock2FADeviceType.HARDWARE);
            default -> Optional.empty();
        };
    }
}
