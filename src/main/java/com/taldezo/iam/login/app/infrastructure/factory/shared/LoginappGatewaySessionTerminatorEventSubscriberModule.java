/*
 * Wires a gateway session terminator event subscriber. It reads the subscribed event, builds one
 * GatewayRestApi per configured gateway connection, picks a session filter from the
 * keep-current-session flag, and binds the default subscriber implementation. Only
 * GatewaySessionTerminatorEventSubscriber is exposed. Unlike in the email module, SubscribedEvent
 * stays private here.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.gateway.GatewaySessionTerminatorEventSubscriber;
import com.taldezo.iam.common.domain.service.gateway.GatewaySessionTerminatorSessionFilter;
import com.taldezo.iam.common.infrastructure.event.DefaultGatewaySessionTerminatorEventSubscriber;
import com.taldezo.iam.common.infrastructure.gateway.GatewayRestApi;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.login.application.configuration.event.LoginappGatewaySessionTerminatorEventSubscriberConfig;
import com.taldezo.iam.login.domain.model.event.LoginappGatewaySessionTerminatorSessionFilter;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(LoginappGatewaySessionTerminatorEventSubscriberConfig.class)
public final class LoginappGatewaySessionTerminatorEventSubscriberModule extends PrivateModule {

    @Provides
    SubscribedEvent provideSubscribedEvent(LoginappGatewaySessionTerminatorEventSubscriberConfig config,
                                            PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getEvent());
    }

    @Provides
    List<GatewayRestApi> provideGatewayRestApis(LoginappGatewaySessionTerminatorEventSubscriberConfig config) {
        // Each configured connection gets its own client with its own HTTP settings and URL; an
        // empty connection list gives an empty list, and Stream.toList returns an unmodifiable
        // list.
        return config.getGatewayRestApiConnections().stream()
            .map(gatewayAdminRestApiConfig ->
                createGatewayRestApi(gatewayAdminRestApiConfig.getHttpClient(), gatewayAdminRestApiConfig.getUrl()))
            .toList();
    }

    @Provides
    GatewaySessionTerminatorSessionFilter provideGatewaySessionTerminatorSessionFilter(
        LoginappGatewaySessionTerminatorEventSubscriberConfig config, SessionId currentUserSession) {
        // When the current session is to be kept, the filter is built around the request's
        // SessionId; otherwise the lambda returns true for every session ID.
        if (config.isKeepCurrentUserSession()) {
            return new LoginappGatewaySessionTerminatorSessionFilter(currentUserSession);
        }
        return sessionId -> true;
    }

    private GatewayRestApi createGatewayRestApi(HttpClientConfig httpClientConfig, String gatewayAdminRestApiUrl) {
        // The HTTP client configuration is passed as a supplier rather than as a built client.
        return new GatewayRestApi(httpClientConfig.httpClientSupplier(), gatewayAdminRestApiUrl);
    }

    @Override
    protected void configure() {
        // This is the module's only exposed binding; the event, API list and filter above are
        // visible only to it and to other private bindings.
        bind(GatewaySessionTerminatorEventSubscriber.class).to(DefaultGatewaySessionTerminatorEventSubscriber.class);
        expose(GatewaySessionTerminatorEventSubscriber.class);
    }

}
