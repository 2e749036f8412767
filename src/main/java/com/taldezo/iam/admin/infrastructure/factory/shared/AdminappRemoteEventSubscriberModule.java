/*
 * Configures a subscriber that sends events to a remote HTTP endpoint. It exposes the subscribed
 * event, the request settings taken from AdminappRemoteEventSubscriberConfig, an HTTP client built
 * from that config, and a template resolver bound to its implementation.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.event.AdminappRemoteEventSubscriberConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.common.domain.model.event.RemoteEventSubscriberSettings;
import com.taldezo.iam.common.domain.service.event.UserEventStringTemplateResolver;
import com.taldezo.iam.common.infrastructure.event.UserEventStringTemplateResolverImpl;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.io.IOException;
import java.security.GeneralSecurityException;

@ModuleForConfig(AdminappRemoteEventSubscriberConfig.class)
public final class AdminappRemoteEventSubscriberModule extends PrivateModule {

    @Exposed
    @Provides
    SubscribedEvent provideSubscribedEvent(AdminappRemoteEventSubscriberConfig config, PluginConfigToLogic toLogic) {
        return (SubscribedEvent) toLogic.getLogic(config.getEvent());
    }

    @Exposed
    @Provides
    RemoteEventSubscriberSettings provideRemoteEventSubscriberSettings(AdminappRemoteEventSubscriberConfig config) {
        // The argument order must match the RemoteEventSubscriberSettings constructor: HTTP
        // method, URL, body template, content type and value encoding.
        return new RemoteEventSubscriberSettings(config.getHttpMethod(), config.getRemoteUrl(),
                config.getBodyTemplate(), config.getContentType(), config.getValueEncoding());
    }

    @Exposed
    @Provides
    HttpClient provideHttpClient(AdminappRemoteEventSubscriberConfig config) throws GeneralSecurityException, IOException {
        // Building the client can throw GeneralSecurityException or IOException. Guice wraps such
        // a failure in a ProvisionException when the client is requested.
        return config.getHttpClient().createHttpClientForDomainClasses();
    }

    @Override
    protected void configure() {
        // The implementation is built inside this private module, while callers see only the
        // resolver interface.
        bind(UserEventStringTemplateResolver.class).to(UserEventStringTemplateResolverImpl.class);
        expose(UserEventStringTemplateResolver.class);
    }
}
