/*
 * Converts device records from the remote 2FA admin API into admin domain devices through static
 * methods only. App devices must carry an "ios" or "android" type, which is checked before
 * mapping. Hardware devices pair a user device with its hardware token and take fields from both.
 * Optional remote fields that may be null (app version, supported flag, activation code) are left
 * unset or empty rather than failing.
 */
package com.taldezo.iam.admin.infrastructure.service.token.airlock2fa;

import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAAdminAppDevice;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAppDeviceType;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAppDeviceVersion;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAHardwareTokenActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenId;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeHardwareDevice;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeResponseMapper;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeHardwareToken;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeUserDevice;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class FuturaeAdminApiDeviceResponseMapper {

    /**
     * Throws IllegalArgumentException at the first device whose type is neither "ios" nor
     * "android", including a null type. A list of only app devices is expected here.
     */
    public static List<Airlock2FAAdminAppDevice> toAppDevices(final Collection<FuturaeUserDevice> devices) {
        return devices.stream()
                .peek(d -> Preconditions.checkArgument(
                        appDeviceType(d).isPresent(),
                        "Expected user device type to be one of the app devices types, but was: %s",
                        d.getType()))
                .map(d -> toAppDevice(d))
                .collect(Collectors.toList());
    }

    private static Airlock2FAAdminAppDevice toAppDevice(final FuturaeUserDevice device) {
        final Airlock2FAAdminAppDevice.Airlock2FAAdminAppDeviceBuilder deviceBuilder =
                Airlock2FAAdminAppDevice.builder()
                        .deviceId(Airlock2FADeviceId.airlock2FADeviceId(device.getDeviceId()))
                        .displayName(device.getDisplayName())
                        .type(appDeviceType(device).orElseThrow())
                        .assignedAt(Date.from(device.getEnrolledAt()))
                        .createdAt(Date.from(device.getCreatedAt()))
                        .capabilities(FuturaeResponseMapper.mapCapabilities(device.getCapabilities()));
        // A null version leaves appVersion unset on the builder instead of wrapping null.
        Optional.ofNullable(device.getVersion()).ifPresent(version -> deviceBuilder.appVersion(Airlock2FAAppDeviceVersion.appDeviceVersion(version)));
        Optional.ofNullable(device.getVersionSupported()).ifPresent(deviceBuilder::appVersionSupported);
        return deviceBuilder.build();
    }

    /**
     * nullToEmpty sends a null type to the default branch; switching on a null string would throw.
     * Matching is exact and case-sensitive, so "iOS" yields empty.
     */
    static Optional<Airlock2FAAppDeviceType> appDeviceType(final FuturaeUserDevice device) {
        return switch (Strings.nullToEmpty(device.getType())) {
            case "ios" -> Optional.of(Airlock2FAAppDeviceType.IOS);
            case "android" -> Optional.of(Airlock2FAAppDeviceType.ANDROID);
            default -> Optional.empty();
        };
    }

    /**
     * Unlike toAppDevices, there is no type check, so any user device paired with a token is
     * accepted.
     */
    public static List<Airlock2FAAdminHardwareDevice> toHardwareDevices(
            final Collection<FuturaeHardwareDevice> futuraeHardwareDevices) {
        return futuraeHardwareDevices.stream()
                .map(d -> toHardwareDevice(d))
                .collect(Collectors.toList());
    }

    private static Airlock2FAAdminHardwareDevice toHardwareDevice(final FuturaeHardwareDevice futuraeHardwareDevice) {
        return toHardwareDevice(futuraeHardwareDevice.userDevice(), futuraeHardwareDevice.hardwareToken());
    }

    private static Airlock2FAAdminHardwareDevice toHardwareDevice(final FuturaeUserDevice device,
                                                                  final FuturaeHardwareToken hardwareToken) {
        return Airlock2FAAdminHardwareDevice.builder()
                .deviceId(Airlock2FADeviceId.airlock2FADeviceId(device.getDeviceId()))
                .hardwareTokenId(Airlock2FAHardwareTokenId.airlock2FAHardwareTokenId(hardwareToken.getHardwareTokenId()))
                .displayName(Airlock2FADeviceDisplayName.airlock2FADeviceDisplayName(device.getDisplayName()))
                .manufacturer(hardwareToken.getManufacturer())
                .model(hardwareToken.getModel())
                .serialNumber(hardwareToken.getSerialNumber())
                .assignedAt(Date.from(device.getEnrolledAt()))
                .createdAt(Date.from(device.getCreatedAt()))
                .capabilities(FuturaeResponseMapper.mapCapabilities(device.getCapabilities()))
                .activationCode(Optional.ofNullable(hardwareToken.getActivationCode())
                        .map(Airlock2FAHardwareTokenActivationCode::airlock2FAHardwareTokenActivationCode))
                .build();
    }

    /**
     * Throws even when invoked through reflection, so the class is never instantiated.
     */
    private FuturaeAdminApiDeviceResponseMapper() {
        throw new AssertionError();
    }
}
