package com.taldezo.iam.flow.shared.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationServiceImpl.Airlock2FAAuthDeviceCooldownStatus;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAAuthDeviceAttribute;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * Service interface to save and load flow session attributes relating to {@link Airlock2FAFactor}-based
 * second factors
 */
public interface Airlock2FAFlowSessionAttributesService {

    /**
     * Saves the given {@link Airlock2FAAuthTokenId} in the flow session attributes.
     */
    void saveAuthTokenId(Airlock2FAFactor airlock2FAFactor, Airlock2FADeviceId deviceId,
            Airlock2FAFactorSet factorSet);

    /**
     * Stores the Airlock 2FA device along with its cooldown status in the flow session attributes.
     */
    void saveAuthDevice(Airlock2FADeviceId deviceId,
            Airlock2FAAuthDeviceCooldownStatus status,
            Optional<Instant> deviceCooldownExpirationTime, Optional<Duration> deviceCooldownNotificationInterval);

    /**
     * Loads the Airlock 2FA device info from the flow session attributes.
     */
    Optional<Airlock2FAAuthDeviceAttribute> loadAuthDevice();

    /**
     * Retrieves the {@link Airlock2FAAuthTokenId} from the flow session attributes
     */
    Optional<Airlock2FAAuthTokenId> loadAuthTokenId();

}
