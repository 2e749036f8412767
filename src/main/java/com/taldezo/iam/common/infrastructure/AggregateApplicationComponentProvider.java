/*
 * Merges several component providers into one. The constructor reads each component category from
 * every provider once and concatenates them in the order the providers are given. It drops repeats
 * and stores the result, so the getters only return these precomputed lists. Later changes in the
 * source providers are not seen.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.common.api.infrastructure.ApplicationComponentProvider;
import com.taldezo.iam.common.api.infrastructure.ApplicationInitializationHook;
import com.taldezo.iam.common.api.infrastructure.mapper.MapperConfiguration;
import com.google.inject.Module;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

public final class AggregateApplicationComponentProvider implements ApplicationComponentProvider {

    /**
     * Each field holds the merged, de-duplicated components of one category, filled once in the
     * constructor.
     */
    private final Collection<Class<?>> jaxRsComponents;

    private final Collection<Class<? extends Module>> guiceModules;

    private final Collection<Class<?>> pluginLogics;

    private final Collection<Class<? extends DomainEventSubscriber>> domainEventSubscribers;

    private final Collection<Consumer<MapperConfiguration>> beanMappers;

    private final Collection<Class<? extends ApplicationInitializationHook>> initializationHooks;

    /**
     * Create a new AggregateApplicationComponentProvider using the given providers.
     *
     * @param providers the component providers to return components from
     */
    public AggregateApplicationComponentProvider(final Collection<ApplicationComponentProvider> providers) {
        // Each category is collected separately by the same helper; only the accessor passed in
        // differs.
        this.jaxRsComponents = mapComponents(ApplicationComponentProvider::jaxRsComponents, providers);
        this.guiceModules = mapComponents(ApplicationComponentProvider::guiceModules, providers);
        this.pluginLogics = mapComponents(ApplicationComponentProvider::pluginLogics, providers);
        this.domainEventSubscribers = mapComponents(ApplicationComponentProvider::domainEventSubscribers, providers);
        this.beanMappers = mapComponents(ApplicationComponentProvider::beanMappers, providers);
        this.initializationHooks = mapComponents(ApplicationComponentProvider::initializationHooks, providers);
    }

    /**
     * Flattens one category across all providers, keeping the first occurrence of equal elements.
     * For example, providers returning [X, Y] and [Y, Z] give [X, Y, Z]. For the bean-mapper
     * consumers, distinct relies on the consumers' own equals.
     */
    private static <T> Collection<T> mapComponents(final Function<ApplicationComponentProvider, Collection<T>> mapper, final Collection<ApplicationComponentProvider> providers) {
        return providers.stream()
                .map(mapper)
                .flatMap(Collection::stream)
                .distinct()
                .toList();
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Class<?>> jaxRsComponents() {
        // Returns the list built in the constructor; the same rule holds for every getter below.
        return jaxRsComponents;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Class<? extends Module>> guiceModules() {
        return guiceModules;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Class<?>> pluginLogics() {
        return pluginLogics;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Class<? extends DomainEventSubscriber>> domainEventSubscribers() {
        return domainEventSubscribers;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Consumer<MapperConfiguration>> beanMappers() {
        return beanMappers;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Collection<Class<? extends ApplicationInitializationHook>> initializationHooks() {
        return initializationHooks;
    }
}
