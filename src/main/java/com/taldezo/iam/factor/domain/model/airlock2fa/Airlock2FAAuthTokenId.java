package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;

import lombok.NonNull;

/**
 * The login factor and device of an authentication, together with the factors that were allowed for it.
 *
 * @see Airlock2FAAuthTokenIdCoder
 */
public record Airlock2FAAuthTokenId(

    @NonNull Airlock2FAFactor loginFactor,

    @NonNull Airlock2FADeviceId deviceId,

    @NonNull Airlock2FAFactorSet allowedFactors) {}
