/*
 * Holds the URI for an Airlock 2FA mobile authentication as step result data, and maps it to and
 * from a single string entry under "authUri".
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileAuthUri;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import lombok.Value;

@Value
public class Airlock2FAMobileOnlyChallenge implements StepResultData {

	private static final String AUTH_URI_KEY = "authUri";

	Airlock2FAMobileAuthUri authUri;

	@Override
	public MapifiedValues mapify() {
		// Only the URI string is stored, not the wrapper object.
		return MapifiedValuesBuilder.mapifiedValues()
				.put(AUTH_URI_KEY, authUri.uri())
				.build();
	}

	public static Airlock2FAMobileOnlyChallenge demapify(MapifiedValues values) {
		// The entry is cast to String, so a value of any other type throws ClassCastException.
		return new Airlock2FAMobileOnlyChallenge(
				new Airlock2FAMobileAuthUri((String) values.get(AUTH_URI_KEY))
		);
	}
}
