/*
 * Exposes the session SameSite policy read from the Loginapp security settings, without a scope,
 * so it is read again on every injection.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.application.configuration.state.IamSessionSameSitePolicy;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class LoginappSameSitePolicyModule extends PrivateModule {

    @Provides
    @Exposed
    IamSessionSameSitePolicy provideIamSessionSameSitePolicy(Loginapp config) {
        return config.getSecuritySettings().getSameSitePolicy();
    }

    @Override
    protected void configure() {
        // nothing to bind
    }
}
