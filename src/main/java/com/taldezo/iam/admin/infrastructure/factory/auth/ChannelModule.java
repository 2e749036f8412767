/*
 * Private module that exposes a Channel binding which always resolves to Channel.DEFAULT.
 */
package com.taldezo.iam.admin.infrastructure.factory.auth;

import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class ChannelModule extends PrivateModule {

    @Override
    protected void configure() {
        // do nothing
    }

    @Provides
    @Exposed
    Channel provideChannel() {
        return Channel.DEFAULT;
    }

}
