/*
 * Converts an activation code to a string for storage and rebuilds an activation code from that
 * string.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.activation;

import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;

public interface Airlock2FAActivationCodeMapper {

    String toPersistencyValue(Airlock2FAActivationCode activationCode);

    Airlock2FAActivationCode fromPersistencyValue(String activationCodePersistencyValue);
}
