/*
 * Binds the control cookie service and its record of already-added cookies to one instance per
 * HTTP request, exposing only the service.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.application.session.AlreadyAddedAirlockControlCookies;
import com.taldezo.iam.common.infrastructure.session.AirlockControlCookieServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public final class AirlockControlCookieServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(AirlockControlCookieService.class).to(AirlockControlCookieServiceImpl.class).in(RequestScoped.class);
        // Request scope lets the service and this record share one instance per request, and
        // leaving it unexposed keeps the record private to this module.
        bind(AlreadyAddedAirlockControlCookies.class).in(RequestScoped.class);
        expose(AirlockControlCookieService.class);
    }
}
