/*
 * Carries a list of Airlock 2FA devices as step result data and converts it to and from map form
 * under the "devices" key, handing each device to Airlock2FAAuthDeviceMapifier.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDeviceMapifier;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

import java.util.Collection;
import java.util.List;
import java.util.stream.StreamSupport;

/**
 * A list of Airlock 2FA devices returned as step result data.
 */
@Value
public class Airlock2FADeviceListData implements StepResultDataCollection<Airlock2FAAuthDevice>, Mapifiable {

	private static final String DEVICES_KEY = "devices";

	@NotNull
	List<Airlock2FAAuthDevice> devices;

	public Airlock2FADeviceListData(Iterable<Airlock2FAAuthDevice> devices) {
		// Copies any Iterable into a list through a sequential stream; Stream.toList makes the
		// stored list unmodifiable.
		this.devices = StreamSupport.stream(devices.spliterator(), false).toList();
	}

	@Override
	public Collection<Airlock2FAAuthDevice> getElements() {
		return devices;
	}

	@Override
	public MapifiedValues mapify() {
		// Each device is mapified and then turned into a plain map, so the stored value is a list
		// of maps.
		return MapifiedValuesBuilder.mapifiedValues()
				.put(DEVICES_KEY, devices.stream().map(Airlock2FAAuthDeviceMapifier::mapifyAirlock2FAAuthDevice).map(MapifiedValues::asMap).toList())
				.build();
	}

	public static Airlock2FADeviceListData demapify(MapifiedValues values) {
		// Reverses mapify by reading the same key and rebuilding each device from its map.
		return new Airlock2FADeviceListData(values.demapifyList(DEVICES_KEY, Airlock2FAAuthDeviceMapifier::demapifyAirlock2FAAuthDevice));
	}
}
