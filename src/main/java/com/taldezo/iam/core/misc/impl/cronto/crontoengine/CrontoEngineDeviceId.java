/*
 * Wraps the Cronto engine's DeviceID so it can stand in as a CrontoDeviceId. Parsing from strings
 * goes through the engine's Util.genDeviceID, in a strict form that throws and a lenient form that
 * returns empty. Engine exceptions become FailureException wherever the failure must surface.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;

import cronto.crontosign.exceptions.CSException;
import cronto.crontosign.exceptions.CSInvalidInputException;
import cronto.crontosign.server.engine.DeviceID;
import cronto.crontosign.server.engine.Util;

import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("java:S6218")
public final class CrontoEngineDeviceId implements CrontoDeviceId {

    /**
     * Never null, since the constructor rejects null.
     */
    private final DeviceID deviceId;

    public CrontoEngineDeviceId(@NonNull DeviceID deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceID getDeviceIDObject() {
        return deviceId;
    }

    @Override
    public String getInternalId() {
        // The internal form is the engine object's toString, which CrontoEngineDeviceInfo stores
        // and later parses back.
        return deviceId.toString();
    }

    @Override
    public String getDisplayId() {
        // An engine failure becomes FailureException, keeping the engine message and cause.
        try {
            return deviceId.toDisplayID();
        } catch (CSException e) {
            throw new FailureException("Failed to get CrontoEngine display ID: " + e.getMessage(), e);
        }
    }

    public static boolean isValid(CrontoDeviceId id) {
        // Any other CrontoDeviceId implementation is invalid. For this type, an exception from
        // getDisplayId propagates instead of yielding false.
        if (!(id instanceof CrontoEngineDeviceId)) {
            return false;
        }
        return StringUtils.isNotEmpty(id.getDisplayId());
    }

    public static CrontoEngineDeviceId parseFromString(@NonNull String deviceId) {
        try {
            // Invalid input becomes FailureException, and a null argument is rejected by Lombok's
            // @NonNull.
            return new CrontoEngineDeviceId(Util.genDeviceID(deviceId));
        } catch (CSInvalidInputException e) {
            throw new FailureException(e);
        }
    }

    public static Optional<CrontoEngineDeviceId> tryParseFromString(String deviceId) {
        try {
            // Null or invalid input gives an empty Optional instead of throwing.
            return deviceId == null? Optional.empty() : Optional.of(new CrontoEngineDeviceId(Util.genDeviceID(deviceId)));
        } catch (CSInvalidInputException e) {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        try {
            // Returns the display form, not the internal form that getInternalId returns.
            return deviceId.toDisplayID();
        } catch (CSException e) {
            throw new FailureException(e);
        }
    }
}
