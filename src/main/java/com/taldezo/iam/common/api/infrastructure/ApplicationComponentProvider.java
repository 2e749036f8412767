package com.taldezo.iam.common.api.infrastructure;

import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.common.api.infrastructure.mapper.MapperConfiguration;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Each method lists what an extension contributes. Components are given as classes rather than
 * instances. The exception is beanMappers, which are callbacks applied to a MapperConfiguration.
 */
public interface ApplicationComponentProvider {

    /**
     * @return a list of JAX-RS components implemented by this extension
     */
    Collection<Class<?>> jaxRsComponents();

    /**
     * @return a list of guice modules implemented by this extension
     */
    Collection<Class<? extends com.google.inject.Module>> guiceModules();

    /**
     * @return a list of plugin logic implementation classes provided by this extensions
     */
    Collection<Class<?>> pluginLogics();

    /**
     * @return a list of {@link DomainEventSubscriber}s provided by this extension
     */
    Collection<Class<? extends DomainEventSubscriber>> domainEventSubscribers();

    /**
     * @return a list of additional {@link MapperConfiguration}s provided by this extension
     */
    Collection<Consumer<MapperConfiguration>> beanMappers();

    /**
     * @return a list of hooks that are called after the AIM application is initialized
     */
    Collection<Class<? extends ApplicationInitializationHook>> initializationHooks();

}
