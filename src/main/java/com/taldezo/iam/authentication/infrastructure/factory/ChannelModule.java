package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/** DI module binding the channel of the flow, for reporting purpose. */
public final class ChannelModule extends PrivateModule {

    /**
     * Always Channel.DEFAULT. Another exposed Channel binding in the same injector would clash
     * with this one.
     */
    @Provides
    @Exposed
    Channel provideChannel() {
        return Channel.DEFAULT;
    }

    @Override
    protected void configure() {

    }
}
