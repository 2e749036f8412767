/*
 * Declares a flow step that authenticates and identifies a user by a device token, plus the
 * action, error and challenge data it reports through StepResult. The challenge holds a challenge
 * string and an expiry, and it converts to and from MapifiedValues under fixed keys.
 */
package com.taldezo.iam.flow.shared.domain.model.devicetoken;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.time.Instant;
import java.util.Date;

public interface DeviceTokenVerificationStep extends AuthenticationFlowStep, IdentityProvidingFlowStep {

    StepResult checkResponseJwt(String responseJwt);

    StepResult getChallenge(String deviceId);

    enum DeviceTokenVerificationStepActions implements StepAction {
        DEVICE_TOKEN_RESPONSE_REQUIRED
    }

    enum DeviceTokenVerificationStepErrors implements StepError {
        DEVICE_TOKEN_VERIFICATION_FAILED
    }


    /**
     * Immutable challenge data; Lombok generates the getters, the all-arguments constructor and
     * value equality over both fields.
     */
    @Getter
    @EqualsAndHashCode
    @AllArgsConstructor
    final class DeviceTokenStepChallenge implements StepResultData {

        private static final String CHALLENGE_KEY = "challenge";
        private static final String VALID_TO_KEY = "validTo";

        private final String challenge;
        private final Date validTo;


        /**
         * Converts the Instant to Date because the field is stored as Date.
         */
        public static DeviceTokenStepChallenge deviceTokenChallenge(String challenge, Instant validTo) {
            return new DeviceTokenStepChallenge(challenge, Date.from(validTo));
        }

        /**
         * Both keys match the ones demapify reads, and the date goes through MapificationUtils so
         * that demapifyDate can reverse it.
         */
        public MapifiedValues mapify() {
            return MapifiedValuesBuilder.mapifiedValues()
                    .put(CHALLENGE_KEY, challenge)
                    .put(VALID_TO_KEY, MapificationUtils.mapifyDate(validTo))
                    .build();
        }

        /**
         * Rebuilds a challenge from the map that mapify produced; the validTo entry is parsed back
         * with demapifyDate.
         */
        public static DeviceTokenStepChallenge demapify(MapifiedValues values) {
            return new DeviceTokenStepChallenge(values.get(CHALLENGE_KEY),
                                                values.demapifyValue(VALID_TO_KEY, MapificationUtils::demapifyDate));
        }
    }

}
