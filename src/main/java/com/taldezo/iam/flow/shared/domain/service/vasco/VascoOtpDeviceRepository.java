package com.taldezo.iam.flow.shared.domain.service.vasco;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.flow.shared.domain.model.step.vasco.VascoDeviceSerialNumber;

import java.util.List;
import java.util.Optional;

/**
 * Repository that provides activatable vasco otp devices either by
 * serial number or for a certain user.
 */
public interface VascoOtpDeviceRepository {
    /**
     * Empty when the user has no inactive device with this serial, or when an active device of the
     * user obsoletes it.
     */
    Optional<VascoToken> getActivatableDevice(UserId userId, VascoDeviceSerialNumber vascoDeviceSerialNumber);

    List<VascoToken> getAllActivatableDevicesForUser(UserId userId);

    /**
     * Marks the token active, then persists it.
     */
    void activateAndPersistDevice(VascoToken vascoToken);
}
