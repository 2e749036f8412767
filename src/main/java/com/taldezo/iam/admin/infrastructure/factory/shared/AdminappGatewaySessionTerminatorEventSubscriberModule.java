/*
 * Sets up the gateway session terminator subscriber for a configured event and exposes only that
 * subscriber. One GatewayRestApi client is built for each configured gateway connection, each from
 * its own HTTP client settings and URL. The session filter accepts every session. The subscribed
 * event, the client list and the filter stay private to this module.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.event.AdminappGatewaySessionTerminatorEventSubscriberConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.common.domain.service.gateway.GatewaySessionTerminatorEventSubscriber;
import com.taldezo.iam.common.domain.service.gateway.GatewaySessionTerminatorSessionFilter;
import com.taldezo.iam.common.infrastructure.event.DefaultGatewaySessionTerminatorEventSubscriber;
import com.taldezo.iam.common.infrastructure.gateway.GatewayRestApi;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(AdminappGatewaySessionTerminatorEventSubscriberConfig.class)
public final class AdminappGatewaySessionTerminatorEventSubscriberModule extends PrivateModule {

    @Provides
    SubscribedEvent provideSubscribedEvent(AdminappGatewaySessionTerminatorEventSubscriberConfig config, PluginConfigToLogic toLogic) {
        // The event is not exposed here, unlike the email module, so only bindings in this module
        // can inject it.
        return (SubscribedEvent) toLogic.getLogic(config.getEvent());
    }

    @Provides
    List<GatewayRestApi> provideGatewayRestApis(AdminappGatewaySessionTerminatorEventSubscriberConfig config) {
        // toList keeps the configuration order and returns an unmodifiable list. A configuration
        // with no connections gives an empty list.
        return config.getGatewayRestApiConnections().stream()
                .map(gatewayAdminRestApiConfig ->
                        createGatewayRestApi(gatewayAdminRestApiConfig.getHttpClient(), gatewayAdminRestApiConfig.getUrl()))
                .toList();
    }

    @Provides
    GatewaySessionTerminatorSessionFilter provideGatewaySessionTerminatorSessionFilter() {
        // Returns true for every session id, so this filter excludes no session.
        return sessionId -> true;
    }

    private GatewayRestApi createGatewayRestApi(HttpClientConfig httpClientConfig, String gatewayAdminRestApiUrl) {
        // GatewayRestApi receives the supplier from httpClientSupplier together with that
        // connection's URL.
        return new GatewayRestApi(httpClientConfig.httpClientSupplier(), gatewayAdminRestApiUrl);
    }

    @Override
    protected void configure() {
        bind(GatewaySessionTerminatorEventSubscriber.class).to(DefaultGatewaySessionTerminatorEventSubscriber.class);
        expose(GatewaySessionTerminatorEventSubscriber.class);
    }
}
