/*
 * Gives each request its own ResponseDelayService, built from the fixed response duration in
 * SecuritySettings and an injected ResponseDelayCondition. Neither of those is bound in this
 * module.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayService;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayServiceImpl;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelaySettings;
import com.taldezo.iam.common.infrastructure.filter.security.SecuritySettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class LoginappResponseDelayServiceModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    ResponseDelayService provideResponseDelayTiming(SecuritySettings config, ResponseDelayCondition condition) {
        // SecuritySettings is read when the service is built, so the duration comes from the
        // settings in effect for the current request.
        return new ResponseDelayServiceImpl(new ResponseDelaySettings(config.fixedResponseDuration(), condition));
    }

    @Override
    protected void configure() {
        // nothing to bind
    }
}
