/*
 * Immutable state of the push activation step: a polling result cache, the device ids that were
 * push-enabled at the start, and the activation challenge. mapify and demapify convert it to and
 * from MapifiedValues for storage between requests.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.FieldDefaults;

import java.util.Set;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

@Value
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Getter
public class CrontoPushActivationStepSession implements StepSession {
	private final static String DEVICES_KEY = "devices";
	private final static String CHALLENGE_KEY = "challenge";

	PollingResultCache pollingCache;
	Set<String> alreadyActivatedDevices;
	CrontoPushActivationChallenge challenge;

	public static CrontoPushActivationStepSession createNewSession(Set<String> alreadyActivatedDevices,
																   CrontoPushActivationChallenge challenge) {
		// A new session always starts with an empty polling cache, so no final result exists yet.
		return new CrontoPushActivationStepSession(new PollingResultCache(), alreadyActivatedDevices, challenge);
	}

	@Override
	public MapifiedValues mapify() {
		// An empty device set is not written, and the polling cache only when its mapified form is
		// present. The literal "pollingCache" key must match the one read in demapify.
		return mapifiedValues()
				.putIfNotEmpty(DEVICES_KEY, alreadyActivatedDevices)
				.put(CHALLENGE_KEY, challenge.mapify())
				.putIfPresent("pollingCache", pollingCache.mapify())
				.build();
	}

	public static CrontoPushActivationStepSession demapify(MapifiedValues values) {
		return new CrontoPushActivationStepSession(
				PollingResultCache.demapifyPollingCache(values.getOptionalValues("pollingCache")),
				values.demapifySimpleSet(DEVICES_KEY, String.class::cast),
				values.demapifyValue(CHALLENGE_KEY, CrontoPushActivationChallenge::demapify));
	}
}
