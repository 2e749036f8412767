/*
 * Turns a LoginappRemoteEventSubscriberConfig into the objects a remote HTTP event subscriber
 * needs. The subscribed event, request settings, HTTP client and template resolver are exposed to
 * the enclosing injector. The value map provider and the DomainEventValuesProvider binding stay
 * private, so only objects built inside this module can see them. The config instance is injected
 * but not bound here, so the injector that installs the module has to supply it.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.base.infrastructure.event.DomainEventValuesProvider;
import com.taldezo.iam.common.domain.model.event.RemoteEventSubscriberSettings;
import com.taldezo.iam.common.domain.service.event.UserEventStringTemplateResolver;
import com.taldezo.iam.common.infrastructure.event.UserEventStringTemplateResolverImpl;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.taldezo.iam.login.app.infrastructure.event.LoginappEventValuesProvider;
import com.taldezo.iam.login.application.configuration.event.LoginappRemoteEventSubscriberConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Binds and exposes the bindings needed by a loginapp remote event subscriber.
 */
@ModuleForConfig(LoginappRemoteEventSubscriberConfig.class)
public final class LoginappRemoteEventSubscriberModule extends PrivateModule {

    @Exposed
    @Provides
    SubscribedEvent provideSubscribedEvent(LoginappRemoteEventSubscriberConfig config, PluginConfigToLogic toLogic) {
        // Maps the event entry of the config to its runtime SubscribedEvent through the plugin
        // config-to-logic lookup.
        return toLogic.getLogic(config.getEvent());
    }

    @Exposed
    @Provides
    RemoteEventSubscriberSettings provideRemoteEventSubscriberSettings(LoginappRemoteEventSubscriberConfig config) {
        // Arguments follow the constructor's order: method, URL, body template, content type,
        // value encoding.
        return new RemoteEventSubscriberSettings(config.getHttpMethod(),
                config.getUrl(),
                config.getBodyTemplate(),
                config.getContentType(),
                config.getValueEncoding());
    }

    @Exposed
    @Provides
    HttpClient provideHttpClient(LoginappRemoteEventSubscriberConfig config)
            throws GeneralSecurityException, IOException {
        // The provider has no scope, so each injection creates a new client. Security or I/O
        // failures while building it surface as Guice provisioning errors.
        return config.getHttpClient().createHttpClientForDomainClasses();
    }

    @Provides
    ValueMapProvider provideConfiguredValueMapProviders(LoginappRemoteEventSubscriberConfig config,
            PluginConfigToLogic toLogic) {
        // Not exposed, so only objects constructed inside this private module can inject this
        // provider list.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueMapProviders(), toLogic);
    }

    @Override
    protected void configure() {
        // A private binding: outside this module, the loginapp values provider cannot be reached
        // through this key.
        bind(DomainEventValuesProvider.class).to(LoginappEventValuesProvider.class);
        bind(UserEventStringTemplateResolver.class).to(UserEventStringTemplateResolverImpl.class);
        // Only the interface is exposed, so the enclosing injector gets a resolver that can still
        // use this module's private bindings.
        expose(UserEventStringTemplateResolver.class);
    }
}
