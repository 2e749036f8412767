/*
 * Obtains flow-binding tokens with a given validity. One kind is for an activation code and the
 * other is for recovery over a list of device ids. Both are returned as a Result carrying any
 * Futurae error response. A default method unwraps the activation-code variant into a plain token.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFlowBindingToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;

import java.time.Duration;
import java.util.List;

public interface Airlock2FAFlowBindingService {

    Result<Airlock2FAFlowBindingToken, FuturaeErrorResponseException> tryGetFlowBindingToken(
            Airlock2FAActivationCode activationCode, Duration flowBindingTokenValidity);

    /**
     * Delegates to tryGetFlowBindingToken and throws FailureException when the Result holds an
     * error.
     */
    default Airlock2FAFlowBindingToken flowBindingToken(Airlock2FAActivationCode activationCode,
            Duration flowBindingTokenValidity) {
        return tryGetFlowBindingToken(activationCode, flowBindingTokenValidity)
                .orElseThrow(FailureException::new);
    }

    /**
     * No throwing convenience method exists for recovery, so callers of this method must handle
     * the error side of the Result themselves.
     */
    Result<Airlock2FAFlowBindingToken, FuturaeErrorResponseException> tryGetRecoveryFlowBindingToken(
            List<Airlock2FADeviceId> deviceIds, Duration flowBindingTokenValidity);
}
