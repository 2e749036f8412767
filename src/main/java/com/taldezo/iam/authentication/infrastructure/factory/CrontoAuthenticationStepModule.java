/*
 * Wires Cronto checking for an authentication step from CrontoAuthStepConfig. Settings,
 * authentication method and Cronto handler come from config and are exposed. The step session is
 * fetched from the FlowSession, and the service session is read from that step session, so both
 * bindings refer to the step's state. The message provider is resolved from its plugin config and
 * kept private, for use only by bindings inside this module such as CrontoCheckingServiceImpl.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.cronto.CrontoAuthStepConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoMessageProvider;
import com.taldezo.iam.core.domain.model.cronto.CrontoCheckingSettings;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStepSession;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingService;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/** Assembles CrontoAuthentication module. */
@ModuleForConfig(CrontoAuthStepConfig.class)
public final class CrontoAuthenticationStepModule extends PrivateModule {

    @Exposed
    @Provides
    CrontoCheckingSettings provideCrontoCheckingSettings(CrontoAuthStepConfig config) {
        return config.getSettings();
    }

    /**
     * Resolves the configured method id into an AuthenticationMethod through
     * AuthenticationMethodFactory.
     */
    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(CrontoAuthStepConfig config) {
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    @Exposed
    @Provides
    CrontoCheckingStepSession provideCrontoCheckingStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, CrontoCheckingStepSession.class);
    }

    /**
     * Reads the service session out of the injected step session on each provision, rather than
     * creating a separate one.
     */
    @Exposed
    @Provides
    CrontoCheckingServiceImpl.CrontoCheckingSession provideCrontoCheckingSession(CrontoCheckingStepSession stepSession) {
        return stepSession.getServiceSession();
    }
    
    @Exposed
    @Provides
    CrontoHandler provideCrontoHandler(CrontoAuthStepConfig config) {
        return config.getCrontoHandler();
    }
    
    /**
     * Not exposed, so only bindings inside this module can inject it.
     */
    @Provides
    CrontoMessageProvider provideCrontoMessageProvider(CrontoAuthStepConfig config, PluginConfigToLogic configToLogic) {
        return configToLogic.getLogic(config.getMessageProvider());
    }

    @Override
    protected void configure() {
        // The implementation is created here so it can use the private message provider; only the
        // interface is exposed.
        bind(CrontoCheckingService.class).to(CrontoCheckingServiceImpl.class);
        expose(CrontoCheckingService.class);
    }

}
