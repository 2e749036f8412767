/*
 * Binds the flow information service interface to its login REST implementation in a Guice private
 * module. One instance is created per HTTP request, and only the interface is exposed to the
 * enclosing injector.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.pub;

import com.taldezo.iam.flow.shared.application.service.FlowInformationService;
import com.taldezo.iam.login.rest.application.service.FlowInformationServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

/**
 * Factory module for the
 * {@link com.taldezo.iam.flow.shared.application.service.FlowInformationService} interface for the public service.
 */
public final class FlowInformationServiceModule extends PrivateModule
{
    @Override
    protected void configure()
    {
        bind(FlowInformationService.class)
            .to(FlowInformationServiceImpl.class)
            .in(RequestScoped.class);

        // Without this expose call the binding stays private to the module, and injection points
        // outside it would fail.
        expose(FlowInformationService.class);
    }
}
