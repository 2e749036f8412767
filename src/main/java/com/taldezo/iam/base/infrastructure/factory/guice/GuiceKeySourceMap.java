/*
 * Groups Guice binding keys with the source descriptions of every binding added for them, so one
 * key bound in several places maps to several sources. Validators fill a map through add and then
 * filter or report it; removeKeysWithUniqueSource returns a new map and leaves this one unchanged.
 */
package com.taldezo.iam.base.infrastructure.factory.guice;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Binding;
import com.google.inject.Key;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
public final class GuiceKeySourceMap {

    private final Map<Key<?>, Set<String>> map;

    static GuiceKeySourceMap emptyMap() {
        return new GuiceKeySourceMap(new HashMap<>());
    }

    GuiceKeySourceMap addAll(Iterable<Binding<?>> bindings) {
        bindings.forEach(this::add);
        return this;
    }

    GuiceKeySourceMap add(Binding<?> binding) {
        // Merging through appendSet unions the sets, so a repeated source is kept once; for
        // example sources A, B, A added for one key give {A, B}.
        map.merge(binding.getKey(), Set.of(source(binding)), appendSet());
        return this;
    }

    GuiceKeySourceMap removeKeysWithUniqueSource() {

        // Copying first lets the loop remove from the copy while iterating this map's keys.
        Map<Key<?>, Set<String>> mapWithNonUniqueSources = new HashMap<>(map);

        map.keySet()
                .stream()
                .filter(this::hasUniqueSource)
                .forEach(mapWithNonUniqueSources::remove);

        return new GuiceKeySourceMap(mapWithNonUniqueSources);
    }

    private BiFunction<Set<String>, Set<String>, Set<String>> appendSet() {
        return (oldSet, newSet) -> ImmutableSet.<String>builder().addAll(oldSet).addAll(newSet).build();
    }

    private String source(Binding<?> binding) {
        return binding.getSource().toString();
    }

    Set<Key<?>> keySet() {
        return Collections.unmodifiableSet(map.keySet());
    }

    /**
     * Throws NoSuchElementException for a key not in the map.
     */
    boolean hasUniqueSource(Key<?> key) {
        return valueOrThrow(key).size() == 1;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    Set<String> valueOrThrow(Key<?> key) {
        return value(key).orElseThrow();
    }

    private Optional<Set<String>> value(Key<?> key) {
        return Optional.ofNullable(map.get(key));
    }

    @Override
    public String toString() {
        // Prints each key, then "defined in:" and each of its sources on its own tab-indented line
        // separated by commas; keys are separated by newlines in HashMap order.
        return map.keySet()
                .stream()
                .map(key -> key + " defined in:" + map.get(key)
                        .stream()
                        .collect(Collectors.joining(",\n\t", "\n\t", "")
                        )
                )
                .collect(Collectors.joining("\n"));
    }
}
