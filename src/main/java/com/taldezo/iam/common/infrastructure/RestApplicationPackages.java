/*
 * Gathers package names from a collection of RestApplicationConfiguration values, sorted into
 * seven component kinds, and combines them for registration. The constructor calls collectPackages
 * once per kind, so each field holds the distinct names across all configurations, kept in the
 * order they are first met. jaxRs and all join chosen kinds into one array and drop names repeated
 * across kinds. isEmpty reports whether every kind came out empty.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Stream;

public class RestApplicationPackages {

    private final String[] resources;
    private final String[] filters;
    private final String[] exceptionMappers;
    private final String[] dependencyProviders;
    private final String[] pluginLogics;
    private final String[] domainEventSubscribers;
    private final String[] beanMappers;

    /**
     * Each kind is read from every configuration in turn, so an empty collection leaves all seven
     * arrays empty and isEmpty true.
     */
    public RestApplicationPackages(Collection<RestApplicationConfiguration> annotations) {
        resources = collectPackages(annotations, RestApplicationConfiguration::resources);
        filters = collectPackages(annotations, RestApplicationConfiguration::filters);
        exceptionMappers = collectPackages(annotations, RestApplicationConfiguration::exceptionMappers);
        dependencyProviders = collectPackages(annotations, RestApplicationConfiguration::dependencyProviders);
        pluginLogics = collectPackages(annotations, RestApplicationConfiguration::pluginLogics);
        domainEventSubscribers = collectPackages(annotations, RestApplicationConfiguration::domainEventSubscribers);
        beanMappers = collectPackages(annotations, RestApplicationConfiguration::beanMappers);
    }

    /**
     * Only the resource, filter and exception mapper kinds are joined here, in that order.
     */
    public String[] jaxRs() {
        return merge(resources, filters, exceptionMappers);
    }

    /**
     * When every kind is empty this returns a new empty array before any merge is done.
     */
    public String[] all() {
        if (isEmpty()) {
            return new String[0];
        }
        // Example: resources {"a.b"} and beanMappers {"a.b", "c"} give {"a.b", "c"}, because a
        // later duplicate is dropped and the first position is kept.
        return merge(resources, filters, exceptionMappers, dependencyProviders,
                        pluginLogics, domainEventSubscribers, beanMappers);
    }

    public boolean isEmpty() {
        // The stream of lengths is true under allMatch only if all seven arrays have length 0.
        return Stream.of(resources, filters, exceptionMappers, dependencyProviders, pluginLogics, domainEventSubscribers, beanMappers)
                        .mapToInt(Array::getLength)
                        .allMatch(l -> 0 == l);
    }

    /**
     * Each configuration gives an array, flatMap spreads its elements, and distinct removes
     * repeats by equals while keeping the first one, so {"x","y"} then {"y","z"} becomes
     * {"x","y","z"}.
     */
    private static String[] collectPackages(Collection<RestApplicationConfiguration> annotations, Function<RestApplicationConfiguration, String[]> mapper) {
        return annotations.stream()
                        .map(mapper)
                        .flatMap(Stream::of)
                        .distinct()
                        .toArray(String[]::new);
    }

    /**
     * Works like collectPackages but over arrays already collected, so names shared between kinds
     * appear only once in the result.
     */
    private static String[] merge(String[]... arrays) {
        return Stream.of(arrays)
                        .flatMap(Stream::of)
                        .distinct()
                        .toArray(String[]::new);
    }

    @SuppressFBWarnings(justification = "generated code")
    public String[] resources() {
        return resources;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String[] filters() {
        return filters;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String[] exceptionMappers() {
        return exceptionMappers;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String[] dependencyProviders() {
        return dependencyProviders;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String[] pluginLogics() {
        return pluginLogics;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String[] domainEventSubscribers() {
        return domainEventSubscribers;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String[] beanMappers() {
        return beanMappers;
    }
}
