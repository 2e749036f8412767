/*
 * Binds UserSessionTokenService to UserSessionTokenServiceImpl in this private module and exposes
 * only the interface.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenServiceImpl;
import com.google.inject.PrivateModule;

/**
 * Utility module to provide the {@link UserSessionTokenService}.
 */
public final class UserSessionTokenServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(UserSessionTokenService.class).to(UserSessionTokenServiceImpl.class);
        // Without this call the private binding would not be visible to other modules.
        expose(UserSessionTokenService.class);
    }
}
