/*
 * Immutable ordered collection of auth devices. It offers lookup by ID, size checks, single-device
 * access and iteration. Both factories copy their input, so later changes to the caller's
 * collection are not seen. Null elements are rejected by List.of and List.copyOf. Equality
 * compares the lists, so element order matters.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class Airlock2FADevices implements Iterable<Airlock2FAAuthDevice> {

    private final List<Airlock2FAAuthDevice> devices;

    public static Airlock2FADevices of(final Airlock2FAAuthDevice... device) {
        // Called with no arguments, this gives the empty collection used as the default in the
        // applicability class.
        return new Airlock2FADevices(List.of(device));
    }

    public static Airlock2FADevices of(final Collection<Airlock2FAAuthDevice> devices) {
        return new Airlock2FADevices(devices);
    }

    private Airlock2FADevices(final Collection<Airlock2FAAuthDevice> devices) {
        this.devices = List.copyOf(devices);
    }

    /**
     * If several devices share an ID, the first in list order is returned. No match gives empty.
     */
    public Optional<Airlock2FAAuthDevice> deviceWithId(final Airlock2FADeviceId deviceId) {
        return stream()
                .filter(device -> device.getId().equals(deviceId))
                .findFirst();
    }

    public boolean containsDeviceWithId(final Airlock2FADeviceId deviceId) {
        return deviceWithId(deviceId).isPresent();
    }

    public int size() {
        return devices.size();
    }

    /**
     * Throws a FailureException for zero devices as well as for several.
     */
    public Airlock2FAAuthDevice onlyDeviceOrThrow() {
        if (!hasOneDevice()) {
            throw new FailureException("expected exactly one device");
        }
        return devices.getFirst();
    }

    public boolean hasOneDevice() {
        return size() == 1;
    }

    /**
     * Empty when the collection is empty.
     */
    public Optional<Airlock2FAAuthDevice> firstDevice() {
        return stream().findFirst();
    }

    public Stream<Airlock2FAAuthDevice> stream() {
        return devices.stream();
    }

    @Override
    public Iterator<Airlock2FAAuthDevice> iterator() {
        return devices.iterator();
    }

    public boolean isEmpty() {
        return devices.isEmpty();
    }

    /**
     * An index outside 0 to size minus one throws IndexOutOfBoundsException from the list.
     */
    public Airlock2FAAuthDevice get(final int i) {
        return devices.get(i);
    }
}
