/*
 * Guice private module for the Cronto activation step, tied to its config. It exposes the
 * authentication method resolved from the config's method ID, and the Cronto handler and optional
 * strong-auth tag read from the config. It also exposes the step's session pulled from the flow
 * session and a fixed set of self-management settings. The Cronto device and self-management
 * services are bound to their implementations and exposed.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoActivationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoActivationStepSession;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoSelfManagementServiceSettings;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoDeviceManagementService;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoDeviceManagementServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoSelfManagementService;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoSelfManagementServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(CrontoActivationStepConfig.class)
public class CrontoActivationStepModule extends PrivateModule {

    @Provides
    @Exposed
    AuthenticationMethod provideAuthenticationMethod(CrontoActivationStepConfig config) {
        // The provider is unscoped, so the method is resolved from the ID on every injection.
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    @Provides
    @Exposed
    CrontoActivationStepSession provideCrontoActivationStepSession(FlowSession flowSession) {
        // The step session is looked up inside the current flow session by its class, and each
        // injection repeats the lookup.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, CrontoActivationStepSession.class);
    }

    @Provides
    @Exposed
    CrontoHandler crontoHandler(CrontoActivationStepConfig config) {
        return config.getCrontoHandler();
    }

    @Provides
    @Exposed
    Optional<TagName> provideStrongAuthTag(CrontoActivationStepConfig config) {
        // An empty Optional means the config names no strong-auth tag.
        return config.getStrongAuthTagName();
    }

    @Provides
    @Exposed
    CrontoSelfManagementServiceSettings provideCrontoSelfManagementServiceSettings() {
        // These settings are fixed here, not read from the config: the user may not disable all
        // devices and no deactivation challenge is offered.
        return CrontoSelfManagementServiceSettings.builder()
                .userCanDisableAllDevices(false)
                .provideDeactivationChallenge(false)
                .build();
    }

    @Override
    protected void configure() {
        // Both bindings are unscoped, so each injection creates a new implementation instance.
        bind(CrontoDeviceManagementService.class).to(CrontoDeviceManagementServiceImpl.class);
        bind(CrontoSelfManagementService.class).to(CrontoSelfManagementServiceImpl.class);

        expose(CrontoDeviceManagementService.class);
        expose(CrontoSelfManagementService.class);
    }
}
