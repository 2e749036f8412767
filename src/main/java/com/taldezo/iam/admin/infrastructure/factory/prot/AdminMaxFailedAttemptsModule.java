package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.common.domain.model.principal.MaxFailedAttempts;
import com.taldezo.iam.common.domain.model.principal.NopMaxFailedAttempts;
import com.google.inject.PrivateModule;

/**
 * Defines how to handle account lockout based on failed authentication attempts.
 *
 * @see NopMaxFailedAttempts
 */
public final class AdminMaxFailedAttemptsModule extends PrivateModule {

    // methods

    @Override
    protected void configure() {
        // Always binds NopMaxFailedAttempts. Nothing in this module makes the lockout handling
        // configurable.
        bind(MaxFailedAttempts.class).to(NopMaxFailedAttempts.class);
        expose(MaxFailedAttempts.class);
    }

}
