/*
 * Declares cooldown queries for a single device and for a list of devices, each taking an optional
 * cooldown period; its result enums are nested in Airlock2FACooldownInformationServiceImpl.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

public interface Airlock2FACooldownInformationService {

    Airlock2FACooldownInformationServiceImpl.Airlock2FAAuthDeviceCooldownStatus determineAuthDeviceCooldownStatus(
            Airlock2FAAccountId accountId,
            Airlock2FADeviceId authDeviceId,
            Optional<Duration> cooldownPeriod);

    Optional<Instant> determineAuthDeviceCooldownEnds(Airlock2FAAccountId accountId, Airlock2FADeviceId authDeviceId, Optional<Duration> cooldownPeriod);

    Airlock2FACooldownInformationServiceImpl.Airlock2FAUserCooldownState determineUserCooldownState(List<Airlock2FADeviceInformation> registeredDevices, Optional<Duration> cooldownPeriod);
}
