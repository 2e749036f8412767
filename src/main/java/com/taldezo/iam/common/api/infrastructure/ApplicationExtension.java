package com.taldezo.iam.common.api.infrastructure;

import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.common.api.infrastructure.mapper.MapperConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * Interface that each application extension must implement.
 */
public interface ApplicationExtension extends ApplicationComponentProvider {

    /**
     * @return a list of JAX-RS components implemented by this extensions
     */
    @Override
    default Collection<Class<?>> jaxRsComponents() {
        // Every default returns an immutable empty list, so an extension overrides only the
        // methods for components it actually provides. Callers must not add to the returned list.
        return Collections.emptyList();
    }

    /**
     * @return a list of guice modules implemented by this extension
     */
    @Override
    default Collection<Class<? extends com.google.inject.Module>> guiceModules() {
        return Collections.emptyList();
    }

    /**
     * @return a list of plugin logic implementation classes provided by this extensions
     * @deprecated plugin logics are deprecated and no longer supported. They will be removed soon.
     * Extensions that have an implementation of a Plugin Logic have to migrate to a Domain Event Subscriber using the new DomainEvent concepts!
     */
    @Override
    @Deprecated(forRemoval = true)
    default Collection<Class<?>> pluginLogics() {
        return Collections.emptyList();
    }

    /**
     * @return a list of {@link DomainEventSubscriber}s provided by this extension
     */
    @Override
    default Collection<Class<? extends DomainEventSubscriber>> domainEventSubscribers() {
        // Domain event subscribers are the replacement for plugin logics, which default to empty
        // below.
        return Collections.emptyList();
    }

    /**
     * @return a list of additional {@link MapperConfiguration}s provided by this extension
     */
    @Override
    default Collection<Consumer<MapperConfiguration>> beanMappers() {
        return Collections.emptyList();
    }

    /**
     * No hooks by default. Any hook listed here runs only after application initialization has
     * finished.
     */
    @Override
    default Collection<Class<? extends ApplicationInitializationHook>> initializationHooks() {
        return Collections.emptyList();
    }

}
