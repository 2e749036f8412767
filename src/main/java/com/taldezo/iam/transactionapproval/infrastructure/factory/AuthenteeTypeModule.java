/*
 * Guice private module that exposes the fixed value AuthenteeType.USER, so anything injecting
 * AuthenteeType receives it.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.reporting.api.domain.model.data.AuthenteeType;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class AuthenteeTypeModule extends PrivateModule {

    @Provides
    @Exposed
    AuthenteeType provideAuthenteeType() {
        return AuthenteeType.USER;
    }

    @Override
    protected void configure() {
    }
}
