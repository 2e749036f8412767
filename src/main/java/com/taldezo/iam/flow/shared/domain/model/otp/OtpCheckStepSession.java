/*
 * Immutable step session that wraps the AuthenticationSession of an OTP check and stores it under
 * the key session. mapify and demapify both hand the conversion of the wrapped session to the
 * shared Mapifier instance and use the same key, so a mapified session reads back into an equal
 * wrapper.
 */
package com.taldezo.iam.flow.shared.domain.model.otp;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import lombok.Value;

@Value
public class OtpCheckStepSession implements StepSession {

    private static final String AUTH_SESSION_KEY = "session";

    AuthenticationSession authenticationSession;

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues().put(AUTH_SESSION_KEY, Mapifier.getInstance().mapify(authenticationSession)).build();
    }

    public static OtpCheckStepSession demapify(MapifiedValues values) {
        return new OtpCheckStepSession(values.demapifyValue(AUTH_SESSION_KEY, Mapifier.getInstance()::demapify));
    }
}
