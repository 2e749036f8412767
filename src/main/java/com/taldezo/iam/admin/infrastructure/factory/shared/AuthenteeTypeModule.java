/*
 * Exposes AuthenteeType.ADMIN as the only binding of this private module. configure adds nothing.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

import com.taldezo.iam.reporting.api.domain.model.data.AuthenteeType;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class AuthenteeTypeModule extends PrivateModule {
    @Provides
    @Exposed
    AuthenteeType provideAuthenteeType() {
        return AuthenteeType.ADMIN;
    }

    @Override
    protected void configure() {
    }
}
