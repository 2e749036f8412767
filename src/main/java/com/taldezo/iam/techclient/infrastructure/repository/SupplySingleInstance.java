/*
 * A finisher that expects at most one keyed supplier. An empty map gives an empty Optional, and a
 * single entry gives that supplier's product. Two or more entries throw FailureException, naming
 * the supplier class and every key found.
 */
package com.taldezo.iam.techclient.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The finishing phase mapping a collection of keyed suppliers to an optional of a directly suppliable value.
 */
public class SupplySingleInstance<T, B extends Supplier<T>> implements Function<Map<Integer, B>, Optional<T>> {

    @Inject
    public SupplySingleInstance() {
    }

    @Override
    public Optional<T> apply(Map<Integer, B> map) {
        Collection<B> suppliers = map.values();
        if (suppliers.isEmpty()) {
            return Optional.empty();
        }
        if (suppliers.size() == 1) {
            // Exactly one entry, so the first element from the iterator is the only one.
            return Optional.of(suppliers.iterator().next().get());
        }
        // For example, keys 3 and 7 end the message with "Found instances with IDs: 3, 7." in map
        // iteration order.
        throw new FailureException(
                String.format("Expected to fetch only one instance of type %s from the database. Found instances with IDs: %s.",
                        suppliers.iterator().next().getClass().getSimpleName(), ids(map)));
    }

    private String ids(Map<Integer, B> map) {
        return map.keySet().stream()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
    }
}
