/*
 * Wires the Cronto checking step for transaction approval. The checking settings, handler and
 * authentication method come from CrontoTransactionApprovalStepConfig. The step session and the
 * service session it holds are read from the current FlowSession. The message provider is
 * converted from config into logic and kept private, while CrontoCheckingService is bound to its
 * implementation and exposed.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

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
import com.taldezo.iam.transactionapproval.application.configuration.cronto.CrontoTransactionApprovalStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CrontoTransactionApprovalStepConfig.class)
public final class CrontoTransactionApprovalStepModule extends PrivateModule {

    @Exposed
    @Provides
    CrontoCheckingSettings provideCrontoCheckingSettings(CrontoTransactionApprovalStepConfig config) {
        return config.getSettings();
    }

    /**
     * Not exposed. PluginConfigToLogic converts the configured message-provider entry into its
     * runtime object, which is used only inside this module.
     */
    @Provides
    CrontoMessageProvider provideCrontoMessageProvider(CrontoTransactionApprovalStepConfig config, PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getMessageProvider());
    }

    /**
     * Maps the configured method id to an AuthenticationMethod through the shared factory.
     */
    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(CrontoTransactionApprovalStepConfig config) {
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    /**
     * Uses the non-Optional retrieve helper, unlike the Airlock 2FA module, which uses
     * tryRetrieveStepSession.
     */
    @Exposed
    @Provides
    CrontoCheckingStepSession provideCrontoCheckingStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, CrontoCheckingStepSession.class);
    }

    /**
     * Depends on the step-session provider above, so the service session comes from the step
     * session of the current flow.
     */
    @Exposed
    @Provides
    CrontoCheckingServiceImpl.CrontoCheckingSession provideCrontoCheckingSession(CrontoCheckingStepSession stepSession) {
        return stepSession.getServiceSession();
    }

    @Exposed
    @Provides
    CrontoHandler crontoHandler(CrontoTransactionApprovalStepConfig config) {
        return config.getCrontoHandler();
    }

    @Override
    protected void configure() {
        // Binds the interface to its implementation and exposes only the interface.
        bind(CrontoCheckingService.class).to(CrontoCheckingServiceImpl.class);
        expose(CrontoCheckingService.class);
    }

}
