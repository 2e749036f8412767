/*
 * Makes SameFlowRedirectService resolve to the self-service implementation, with @ModuleForConfig
 * tying this module to the redirect target config.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.ui.application.configuration.SameFlowRedirectTargetConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.SameFlowRedirectService;
import com.taldezo.iam.publicselfservice.infrastructure.service.ui.PublicSelfServiceSameFlowRedirectService;
import com.google.inject.PrivateModule;

/**
 * Binds the public self-service implementation of {@link SameFlowRedirectService}.
 */
@ModuleForConfig(SameFlowRedirectTargetConfig.class)
public final class PublicSelfServiceSameFlowRedirectModule extends PrivateModule {

    @Override
    protected void configure() {
        // Exposing the binding lets code outside this private module inject
        // SameFlowRedirectService and get the self-service implementation.
        bind(SameFlowRedirectService.class).to(PublicSelfServiceSameFlowRedirectService.class);
        expose(SameFlowRedirectService.class);
    }
}
