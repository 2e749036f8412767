/*
 * A push device with a required id and an optional label and platform, converted to and from
 * MapifiedValues.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import java.util.Optional;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

public record CrontoPushDevice(String id, Optional<String> label, Optional<String> platform) implements Mapifiable {
	private static final String ID_KEY = "id";
	private static final String LABEL_KEY = "label";
	private static final String PLATFORM_NAME = "platform";

	@Override
	public MapifiedValues mapify() {
		// An empty label or platform is left out of the map, and demapify reads both with
		// getOptional, so an absent value comes back as an empty Optional.
		return mapifiedValues()
				.put(ID_KEY, id)
				.putIfPresent(LABEL_KEY, label)
				.putIfPresent(PLATFORM_NAME, platform)
				.build();
	}

	public static CrontoPushDevice demapify(MapifiedValues values) {
		return new CrontoPushDevice(
				values.get(ID_KEY),
				values.getOptional(LABEL_KEY),
				values.getOptional(PLATFORM_NAME)
		);
	}
}
