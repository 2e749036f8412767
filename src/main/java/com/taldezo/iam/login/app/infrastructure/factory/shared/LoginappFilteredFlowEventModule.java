/*
 * Exposes a single FlowEventFilter built from LoginappFilteredFlowEventConfig. The filter combines
 * a step ID pattern, a flow ID pattern and a required flow type, and nothing else is bound.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.event.LoginappFilteredFlowEventConfig;
import com.taldezo.iam.login.domain.model.event.FlowEventFilter;
import com.taldezo.iam.login.domain.model.event.FlowEventFilterImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(LoginappFilteredFlowEventConfig.class)
public final class LoginappFilteredFlowEventModule extends PrivateModule {

    @Provides
    @Exposed
    FlowEventFilter provideFlowEventFilter(LoginappFilteredFlowEventConfig config) {
        // The constructor arguments come in this order: step pattern, flow pattern, then required
        // flow type, each passed as configured.
        return new FlowEventFilterImpl(
            config.getStepIdPattern(), config.getFlowIdPattern(), config.getRequiredFlowType());
    }

    @Override
    protected void configure() {
        // no configuration needed
    }

}
