/*
 * Exposes a UserFactory binding from this private Guice module, built as a UserFactoryImpl over a
 * new ContextDataFactoryImpl; configure adds nothing else.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.user.UserFactory;
import com.taldezo.iam.common.domain.model.user.UserFactoryImpl;
import com.taldezo.iam.common.infrastructure.contextdata.ContextDataFactoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Provides the {@link UserFactoryImpl} implementation.
 */
public class UserFactoryModule extends PrivateModule {

    @Exposed
    @Provides
    UserFactory provideUserFactory() {
        // With no scope annotation, Guice calls this on every injection, so each consumer gets its
        // own factory and context-data factory.
        return new UserFactoryImpl(
                new ContextDataFactoryImpl());
    }

    @Override
    protected void configure() {
    }

}
