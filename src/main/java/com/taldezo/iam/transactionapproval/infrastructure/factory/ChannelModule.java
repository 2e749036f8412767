/*
 * Guice private module that exposes Channel.DEFAULT for injection; configure() is empty because
 * the single @Provides method does the binding.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class ChannelModule extends PrivateModule {

    @Provides
    @Exposed
    Channel provideChannel() {
        return Channel.DEFAULT;
    }

    @Override
    protected void configure() {
    }
}
