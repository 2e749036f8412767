/*
 * Publishes REST_PROTECTED as the Channel for every injection point that can see this module's
 * exposed binding.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class ChannelModule extends PrivateModule {

    @Provides
    @Exposed
    Channel provideChannel() {
        return Channel.REST_PROTECTED;
    }

    @Override
    protected void configure() {}
}
