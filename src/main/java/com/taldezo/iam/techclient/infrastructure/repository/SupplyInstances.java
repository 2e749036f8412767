/*
 * A finisher that calls get on every supplier in the map and returns the results. The map keys are
 * dropped, and the result follows the map's iteration order.
 */
package com.taldezo.iam.techclient.infrastructure.repository;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The finishing phase mapping a collection of keyed suppliers to a collection of suppliable instances.
 */
public final class SupplyInstances<T, B extends Supplier<T>> implements Function<Map<Integer, B>, Collection<T>> {

    @Inject
    public SupplyInstances() {
    }

    @Override
    public Collection<T> apply(Map<Integer, B> map) {
        Collection<B> suppliers = map.values();
        // With no suppliers it returns an immutable empty list; otherwise it builds a new list
        // from Collectors.toList.
        if (suppliers.isEmpty()) {
            return List.of();
        }
        return suppliers.stream()
                .map(Supplier::get)
                .collect(Collectors.toList());
    }
}
