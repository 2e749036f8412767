/*
 * Exposes a single authentee type value that is fixed to USER, so every class injecting
 * AuthenteeType receives USER; configure adds nothing.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.reporting.api.domain.model.data.AuthenteeType;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Factory for the {@link AuthenteeType} value object.
 */
public final class AuthenteeTypeModule extends PrivateModule
{
    @Provides
    @Exposed
    AuthenteeType provideAuthenteeType()
    {
        return AuthenteeType.USER;
    }

    @Override
    protected void configure()
    {
    }

}
