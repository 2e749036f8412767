/*
 * Binds fixed defaults for the event source and the response delay condition, which the OAuth2
 * service uses in place of per-request values. Both bindings are exposed.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.domain.model.event.UnknownEventSource;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.flow.shared.infrastructure.service.NoResponseDelayCondition;
import com.google.inject.PrivateModule;

import jakarta.inject.Singleton;

public final class OAuth2InfrastructureModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(EventSource.class).toInstance(UnknownEventSource.unknownEventSource());
        expose(EventSource.class);

        // NoResponseDelayCondition is bound as a singleton, so one instance is shared by every
        // injection point.
        bind(ResponseDelayCondition.class).to(NoResponseDelayCondition.class).in(Singleton.class);
        expose(ResponseDelayCondition.class);
    }
}
