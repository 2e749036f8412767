/*
 * Records a Cronto device's platform code and, once known, its device ID, and converts itself to
 * and from MapifiedValues. mapify always writes the platform code and writes the device ID only
 * when set, in its internal form. demapify reverses this with the strict device ID parser.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.misc.cronto.CrontoDeviceInfo;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Equality compares both fields directly, so two infos with the same platform code but different
 * device IDs differ.
 */
@EqualsAndHashCode(doNotUseGetters = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class CrontoEngineDeviceInfo implements CrontoDeviceInfo {

    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String PLATFORM_KEY = "platform";

    @Nullable
    private CrontoEngineDeviceId deviceId;

    private final int platformCode;

    public CrontoEngineDeviceInfo(int platformCode) {
        this.platformCode = platformCode;
    }

    @Override
    public int getPlatformCode() {
        return platformCode;
    }

    @Override
    public Optional<CrontoHandler.PlatformType> getPlatformType() {
        return CrontoEnginePlatformType.getPlatformTypeFromCode(platformCode);
    }

    @Override
    public CrontoEngineDeviceId getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(CrontoEngineDeviceId deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(DEVICE_ID_KEY, Optional.ofNullable(deviceId).map(CrontoEngineDeviceId::getInternalId))
                .put(PLATFORM_KEY, platformCode)
            .build();
    }

    /**
     * The stored device ID is parsed strictly, so an unparsable value fails rather than being
     * dropped. When no ID results, the field stays null. A platform entry that is not an Integer
     * fails the cast.
     */
    public static CrontoEngineDeviceInfo demapify(MapifiedValues values) {
        return new CrontoEngineDeviceInfo(
                values.transformOptional(DEVICE_ID_KEY, CrontoEngineDeviceId::parseFromString).orElse(null),
                (Integer) values.get(PLATFORM_KEY));
    }

}
