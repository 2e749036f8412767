/*
 * Turns a location URI into a LocationInterpretation by handing it to the first injected
 * interpreter that accepts it.
 */
package com.taldezo.iam.login.application.service.location;

import com.taldezo.iam.login.api.domain.model.location.interpret.LocationInterpretation;
import com.taldezo.iam.login.api.domain.model.location.interpret.LocationInterpreters;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Collections;
import java.util.List;

public class LocationService {
    private final List<LocationInterpreters> interpreters;

    @Inject
    public LocationService(final List<LocationInterpreters> interpreters) {
        this.interpreters = interpreters;
    }

    /**
     * List order sets priority: only the first interpreter whose canInterpret returns true is
     * used, and when none does, or the list is empty, the result wraps an empty map.
     */
    public LocationInterpretation interpret(final URI location) {
        return interpreters.stream()
                .filter(interpreter -> interpreter.canInterpret(location))
                .findFirst()
                .map(interpreter -> interpreter.interpret(location))
                .orElseGet(() -> new LocationInterpretation(Collections.emptyMap()));
    }
}
