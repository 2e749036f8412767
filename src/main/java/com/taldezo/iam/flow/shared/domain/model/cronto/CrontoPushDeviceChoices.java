/*
 * Wraps a list of push device choices so it can be returned as step result data and stored as
 * MapifiedValues.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.core.misc.impl.authen.cronto.CrontoPushDeviceChoice;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;

import lombok.Value;

import java.util.Collection;
import java.util.List;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

@Value
public class CrontoPushDeviceChoices implements StepResultDataCollection<CrontoPushDeviceChoice>, Mapifiable {
	private static final String DEVICES_KEY = "devices";

	List<CrontoPushDeviceChoice> pushDevices;

	@Override
	public Collection<CrontoPushDeviceChoice> getElements() {
		// The list itself is returned, so callers iterate the same choices that mapify writes.
		return pushDevices;
	}

	@Override
	public MapifiedValues mapify() {
		// Each choice is mapified on its own, and an empty list leaves out the devices key
		// entirely.
		return mapifiedValues()
				.putIfNotEmpty(DEVICES_KEY, pushDevices.stream().map(CrontoPushDeviceChoice::mapify).toList())
				.build();
	}

	public static CrontoPushDeviceChoices demapify(MapifiedValues values) {
		// Each stored entry is rebuilt by CrontoPushDeviceChoice.demapify, in list order.
		return new CrontoPushDeviceChoices(values.demapifyList(DEVICES_KEY, CrontoPushDeviceChoice::demapify));
	}
}
