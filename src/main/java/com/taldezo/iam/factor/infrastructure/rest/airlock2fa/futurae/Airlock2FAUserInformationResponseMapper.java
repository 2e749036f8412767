/*
 * Converts a Futurae Auth API user-information response into the domain Airlock2FAUserInformation
 * for an account ID the caller supplies. mapUser takes the allowed factors from
 * FuturaeResponseMapper and sends the device array through mapDevices, which maps each entry with
 * mapDevice. mapDevice first tries an app device (type "ios" or "android") and then a hardware
 * token (type "hwtoken"). Any other type, or a null type, yields no device: it is logged at debug
 * level and left out of the list.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAppDeviceInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAppDeviceType;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAppDeviceVersion;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAHardwareDeviceInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiDeviceResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiUserInformationResponse;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId.airlock2FADeviceId;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAppDeviceType.ANDROID;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAppDeviceType.IOS;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceDisplayName.airlock2FADeviceDisplayName;
import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeResponseMapper.mapCapabilities;
import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeResponseMapper.mapEnrolledAt;

public final class Airlock2FAUserInformationResponseMapper {
    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAUserInformationResponseMapper.class);

    /**
     * The account ID is not read from the response; the caller's value is put into the result
     * unchanged.
     */
    public static Airlock2FAUserInformation mapUser(Airlock2FAAccountId accountId, FuturaeAuthApiUserInformationResponse userInformationResponse) {
        return Airlock2FAUserInformation.builder()
                .accountId(accountId)
                .devices(mapDevices(userInformationResponse.getDevices()))
                .allowedFactors(FuturaeResponseMapper.mapAllowedFactors(userInformationResponse.getAllowedFactors()).factors())
                .build();
    }

    /**
     * A null array gives an empty list rather than an exception, because Stream.ofNullable then
     * yields nothing for flatMap to expand. Unrecognised devices drop out at the filter, so the
     * list can be shorter than the array, and it keeps the response order.
     */
    private static List<Airlock2FADeviceInformation> mapDevices(@Nullable FuturaeAuthApiDeviceResponse[] devices) {
        return Stream.ofNullable(devices)
                .flatMap(Stream::of)
                .map(Airlock2FAUserInformationResponseMapper::mapDevice)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private static Optional<Airlock2FADeviceInformation> mapDevice(FuturaeAuthApiDeviceResponse futuraeDevice) {
        // The hardware lookup runs only when the app lookup comes back empty; the two accept
        // different type strings, so at most one of them can match a device.
        Optional<Airlock2FADeviceInformation> device = mapAppDevice(futuraeDevice).or(() -> mapHardwareDevice(futuraeDevice));
        if (device.isEmpty()) {
            LOG.debug(String.format("Mapping ignored futurae device %s", LogUtil.quote(futuraeDevice.getDeviceId())));
        }
        return device;
    }

    /**
     * Returns empty unless the type maps to IOS or ANDROID. A missing supported-version flag or
     * migration source becomes Optional.empty, and a migration source ID is wrapped as an
     * Airlock2FADeviceId like the device's own ID.
     */
    private static Optional<Airlock2FADeviceInformation> mapAppDevice(FuturaeAuthApiDeviceResponse futuraeDevice) {
        return mapAppDeviceType(futuraeDevice.getType())
                .map(type -> Airlock2FAAppDeviceInformation.builder()
                        .id(airlock2FADeviceId(futuraeDevice.getDeviceId()))
                        .displayName(airlock2FADeviceDisplayName(futuraeDevice.getDisplayName()))
                        .capabilities(mapCapabilities(futuraeDevice.getCapabilities()))
                        .type(type)
                        .appVersion(mapVersion(futuraeDevice.getVersion()))
                        .appVersionSupported(Optional.ofNullable(futuraeDevice.getVersionSupported()))
                        .enrolledAt(mapEnrolledAt(futuraeDevice.getEnrolledAt()))
                        .migratedFrom(Optional.ofNullable(futuraeDevice.getMigratedFromDeviceId()).map(Airlock2FADeviceId::airlock2FADeviceId))
                        .build());
    }

    /**
     * Hardware tokens get only ID, display name, capabilities and enrollment time; version and
     * migration fields of the response are not read for them.
     */
    private static Optional<Airlock2FADeviceInformation> mapHardwareDevice(FuturaeAuthApiDeviceResponse futuraeDevice) {
        if ("hwtoken".equals(futuraeDevice.getType())) {
            return Optional.of(Airlock2FAHardwareDeviceInformation.builder()
                    .id(airlock2FADeviceId(futuraeDevice.getDeviceId()))
                    .displayName(airlock2FADeviceDisplayName(futuraeDevice.getDisplayName()))
                    .capabilities(mapCapabilities(futuraeDevice.getCapabilities()))
                    .enrolledAt(mapEnrolledAt(futuraeDevice.getEnrolledAt()))
                    .build());
        }
        return Optional.empty();
    }

    /**
     * Null, empty and whitespace-only values all become empty, so a version of "   " produces no
     * Airlock2FAAppDeviceVersion.
     */
    private static Optional<Airlock2FAAppDeviceVersion> mapVersion(String version) {
        return Optional.ofNullable(version)
                .filter(StringUtils::isNotBlank)
                .map(Airlock2FAAppDeviceVersion::appDeviceVersion);
    }

    private static Optional<Airlock2FAAppDeviceType> mapAppDeviceType(String type) {
        // Needed because a switch on a null String throws NullPointerException.
        if (type == null) {
            return Optional.empty();
        }
        // Matching is exact and case-sensitive: "iOS" falls to the default branch, and the device
        // is not treated as an app.
        return switch (type) {
            case "ios" -> Optional.of(IOS);
            case "android" -> Optional.of(ANDROID);
            default -> Optional.empty();
        };
    }

    private Airlock2FAUserInformationResponseMapper() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError();
    }
}
