/*
 * Step session for Airlock 2FA activation flow binding, holding a polling result cache and an
 * optional activation code. mapify writes both into a map under fixed keys, skipping the code when
 * it is absent, and demapify rebuilds the session from such a map, so the two key constants tie
 * the two methods together. emptySession starts with a fresh cache and no code.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class Airlock2FAActivationFlowBindingStepSession implements StepSession {
    private static final String ACTIVATION_CODE_KEY = "activationCode";
    private static final String POLLING_CACHE_KEY = "pollingCache";

    private final PollingResultCache pollingCache;
    /**
     * Starts empty for sessions built by the package constructor; the setter only stores a present
     * value, and a null argument is rejected by Lombok's NonNull check.
     */
    private Optional<Airlock2FAActivationCode> activationCode = Optional.empty();

    public static Airlock2FAActivationFlowBindingStepSession emptySession() {
        return new Airlock2FAActivationFlowBindingStepSession(new PollingResultCache());
    }

    public void setActivationCode(@NonNull Airlock2FAActivationCode activationCode) {
        this.activationCode = Optional.of(activationCode);
    }

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(ACTIVATION_CODE_KEY, activationCode.map(Airlock2FAActivationCode::getValue))
                .putIfPresent(POLLING_CACHE_KEY, pollingCache.mapify())
                .build();
    }

    public static Airlock2FAActivationFlowBindingStepSession demapify(MapifiedValues values) {
        // Uses the all-args constructor so the restored activation code, which is empty when its
        // key is absent, is set directly.
        return new Airlock2FAActivationFlowBindingStepSession(
                PollingResultCache.demapifyPollingCache(values.getOptionalValues(POLLING_CACHE_KEY)),
                values.<String>getOptional(ACTIVATION_CODE_KEY).map(Airlock2FAActivationCode::airlock2FAActivationCode)
        );
    }
}
