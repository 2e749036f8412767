/*
 * Guice private module that republishes objects held by the Jersey InjectionManager so code
 * injected by Guice can receive them. Most provider methods ask the InjectionManager again on
 * every call, so context values such as the security context, URI info and request context are
 * looked up each time Guice resolves them. The event subscribers and the plugin repository are
 * instead kept by Guice as singletons after the first lookup. configure adds nothing; all exposed
 * bindings come from the annotated methods.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.common.infrastructure.event.EventSubscribers;
import com.taldezo.iam.common.infrastructure.plugin.PluginRepository;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import ma.glasnost.orika.MapperFacade;

import org.glassfish.jersey.internal.inject.InjectionManager;
import org.glassfish.jersey.server.ExtendedUriInfo;

/**
 * Google Guice {@link PrivateModule} that exposes a selection of the objects managed by the Jersey
 * {@link InjectionManager}, so that they can also be injected by Google Guice.
 */
public class JerseyModule extends PrivateModule {

    private final InjectionManager injectionManager;


    /**
     * Receives the InjectionManager by injection, so whatever builds this module must already hold
     * that manager.
     */
    @Inject
    public JerseyModule( InjectionManager injectionManager ) {

        this.injectionManager = injectionManager;
    }

    @Override
    protected void configure() {

    }

    /**
     * Exposes the manager itself so that Guice code can look up further Jersey objects.
     */
    @Provides
    @Exposed
    InjectionManager injectionManager() {

        return injectionManager;
    }

    /**
     * Without a Guice scope, each injection goes back to Jersey and gets whatever Jersey returns
     * for the current context.
     */
    @Provides
    @Exposed
    SecurityContext securityContext() {

        return injectionManager.getInstance( SecurityContext.class );
    }

    @Provides
    @Exposed
    UriInfo uriInfo() {

        return injectionManager.getInstance( UriInfo.class );
    }

    @Provides
    @Exposed
    ExtendedUriInfo extendedUriInfo() {

        return injectionManager.getInstance( ExtendedUriInfo.class );
    }

    @Provides
    @Exposed
    ResourceInfo resourceInfo() {

        return injectionManager.getInstance( ResourceInfo.class );
    }

    @Provides
    @Exposed
    MapperFacade mapperFacade() {

        return injectionManager.getInstance( MapperFacade.class );
    }

    @Provides
    @Exposed
    HelpdeskLogger helpdeskLogger() {

        return injectionManager.getInstance( HelpdeskLogger.class );
    }

    @Provides
    @Exposed
    ContainerRequestContext containerRequestContext() {

        return injectionManager.getInstance( ContainerRequestContext.class );
    }

    /**
     * Guice singleton: the instance Jersey returns on the first call is kept for the injector's
     * lifetime.
     */
    @Provides
    @Exposed
    @Singleton
    public EventSubscribers eventSubscribers() {

        return injectionManager.getInstance( EventSubscribers.class );
    }

    @Provides
    @Exposed
    @Singleton
    public PluginRepository pluginRepository() {

        return injectionManager.getInstance( PluginRepository.class );
    }
}
