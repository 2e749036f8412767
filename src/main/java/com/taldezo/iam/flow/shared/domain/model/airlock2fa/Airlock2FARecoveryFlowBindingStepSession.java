/*
 * Step session state for recovering an Airlock 2FA account through a recovery device. It records
 * the chosen device id and the id of the recovered account, and each stays optional until it is
 * set. Callers set the values as recovery proceeds and read them with the throwing getters once
 * they must exist. mapify and demapify convert the state to and from mapified values.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * Holds the {@link Airlock2FADeviceId} of the recovery device and the {@link Airlock2FAAccountId} of the account
 * which is recovered.
 */
@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class Airlock2FARecoveryFlowBindingStepSession implements StepSession {

    /**
     * Both fields start empty, so a session made by the no-argument constructor holds no ids until
     * a setter runs. demapify uses the all-arguments constructor instead.
     */
    private Optional<Airlock2FADeviceId> deviceId = Optional.empty();
    private Optional<Airlock2FAAccountId> accountId = Optional.empty();

    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String ACCOUNT_ID_KEY = "accountId";

    public void setDevice(@NonNull Airlock2FADeviceId deviceId) {
        this.deviceId = Optional.of(deviceId);
    }

    public void setAccountId(@NonNull Airlock2FAAccountId accountId) {
        this.accountId = Optional.of(accountId);
    }

    public Airlock2FAAccountId getAccountIdOrThrow() {
        // Throws NoSuchElementException when no account id has been set. getDeviceIdOrThrow
        // behaves the same way for the device id.
        return this.accountId.orElseThrow();
    }

    public Airlock2FADeviceId getDeviceIdOrThrow() {
        return this.deviceId.orElseThrow();
    }

    @Override
    public MapifiedValues mapify() {
        // putIfPresent leaves out the key for an empty value, and demapify turns a missing key
        // back into an empty Optional. An unset id therefore stays unset after a round trip.
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(DEVICE_ID_KEY, deviceId.map(Airlock2FADeviceId::id))
                .putIfPresent(ACCOUNT_ID_KEY, accountId.map(Airlock2FAAccountId::getId))
                .build();
    }

    public static Airlock2FARecoveryFlowBindingStepSession demapify(MapifiedValues values) {
        return new Airlock2FARecoveryFlowBindingStepSession(values.<String>getOptional(DEVICE_ID_KEY).map(Airlock2FADeviceId::airlock2FADeviceId),
                                                            values.<String>getOptional(ACCOUNT_ID_KEY)
                                                                  .map(Airlock2FAAccountId::airlock2FAAccountId));
    }
}
