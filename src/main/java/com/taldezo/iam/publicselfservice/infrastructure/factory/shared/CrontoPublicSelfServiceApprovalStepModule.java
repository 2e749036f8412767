/*
 * Wires the Cronto approval step for public self-service from its step config. Checking settings,
 * the authentication method and the Cronto handler are read directly from the config. The message
 * provider is turned into logic through PluginConfigToLogic and kept private. The checking session
 * is reached by first retrieving the step session from the flow session and then taking its
 * service session. CrontoCheckingServiceImpl is exposed as the CrontoCheckingService.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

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
import com.taldezo.iam.publicselfservice.application.configuration.steps.CrontoPublicSelfServiceApprovalStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CrontoPublicSelfServiceApprovalStepConfig.class)
public final class CrontoPublicSelfServiceApprovalStepModule extends PrivateModule {
  @Exposed
  @Provides
  CrontoCheckingSettings provideCrontoCheckingSettings(CrontoPublicSelfServiceApprovalStepConfig config) {
    return config.getSettings();
  }

  @Provides
  CrontoMessageProvider provideCrontoMessageProvider(CrontoPublicSelfServiceApprovalStepConfig config, PluginConfigToLogic toLogic) {
    // The config holds a plugin configuration, which PluginConfigToLogic converts into the runtime
    // provider. This binding is not exposed.
    return toLogic.getLogic(config.getMessageProvider());
  }

  @Exposed
  @Provides
  AuthenticationMethod provideAuthenticationMethod(CrontoPublicSelfServiceApprovalStepConfig config) {
    return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
  }

  @Exposed
  @Provides
  CrontoCheckingStepSession provideCrontoCheckingStepSession(FlowSession flowSession) {
    // This uses retrieveStepSession, not the Optional variant, so consumers get the step session
    // directly.
    return StepSessionModuleHelper.retrieveStepSession(flowSession, CrontoCheckingStepSession.class);
  }

  @Exposed
  @Provides
  CrontoCheckingServiceImpl.CrontoCheckingSession provideCrontoCheckingSession(CrontoCheckingStepSession stepSession) {
    // Depends on the step-session provider above, so every injection goes through the flow session
    // lookup first.
    return stepSession.getServiceSession();
  }

  @Exposed
  @Provides
  CrontoHandler crontoHandler(CrontoPublicSelfServiceApprovalStepConfig config) {
    return config.getCrontoHandler();
  }

  @Override
  protected void configure() {
    // The interface is mapped to its implementation and exposed so code outside this module can
    // inject the interface.
    bind(CrontoCheckingService.class).to(CrontoCheckingServiceImpl.class);
    expose(CrontoCheckingService.class);
  }
}
