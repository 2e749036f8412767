/*
 * Session state for a Cronto approval step: the retry limit, the challenge in use, the tries made
 * so far, and whether the step has failed for good. Lombok adds getters, setters for the two
 * mutable fields, and equals/hashCode. The required-args constructor takes only the limit and the
 * challenge, so the counter starts at 0 and the flag at false. mapify and demapify convert the
 * whole state to and from MapifiedValues under fixed keys.
 */
package com.taldezo.iam.publicselfservice.domain.model.flow.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.misc.impl.cronto.SimulatedCrontoChallenge;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
@AllArgsConstructor
public class CrontoApprovalStealthStepSession implements StepSession {

    private static final String MAX_RESPONSE_RETRIES_KEY = "maxResponseRetries";
    private static final String CURRENT_CHALLENGE_KEY = "currentChallenge";
    private static final String NUMBER_OF_TRIES_KEY = "numberOfTries";
    private static final String FAILED_DEFINITELY_KEY = "failedDefinitely";

    private final int maxResponseRetries;
    private final SimulatedCrontoChallenge currentChallenge;
    private int numberOfTries;
    private boolean failedDefinitely;

    /**
     * The flag is set once the count passes the limit. With maxResponseRetries 2, the third call
     * raises numberOfTries to 3 and sets failedDefinitely. This method only ever sets the flag and
     * never clears it.
     */
    public void increaseNumberOfTries() {
        numberOfTries++;
        if (numberOfTries > maxResponseRetries) {
            failedDefinitely = true;
        }
    }

    /**
     * The challenge is stored as its own nested mapified value. The other three fields are stored
     * as plain values.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(MAX_RESPONSE_RETRIES_KEY, maxResponseRetries)
                .put(CURRENT_CHALLENGE_KEY, currentChallenge.mapify())
                .put(NUMBER_OF_TRIES_KEY, numberOfTries)
                .put(FAILED_DEFINITELY_KEY, failedDefinitely)
                .build();
    }

    /**
     * Arguments follow the all-args constructor order (limit, challenge, tries, flag), so the key
     * reads must stay in the field declaration order.
     */
    public static CrontoApprovalStealthStepSession demapify(MapifiedValues values) {
        return new CrontoApprovalStealthStepSession(
                values.get(MAX_RESPONSE_RETRIES_KEY),
                values.demapifyValue(CURRENT_CHALLENGE_KEY, SimulatedCrontoChallenge::demapify),
                values.get(NUMBER_OF_TRIES_KEY),
                values.get(FAILED_DEFINITELY_KEY));
    }
}
