/*
 * Binds an empty ConfiguredEventSubscribers in a private module and exposes only that binding, for
 * setups with no configured subscribers.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.google.inject.PrivateModule;

public final class NoConfiguredEventSubscribersModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(ConfiguredEventSubscribers.class).toInstance(ConfiguredEventSubscribers.empty());
        expose(ConfiguredEventSubscribers.class);
    }
}
