/*
 * Supplies the Cronto stealth approval step with three exposed values, all taken from
 * CrontoPublicSelfServiceApprovalStealthStepConfig or the current flow session: the Cronto
 * checking settings, the authentication method built from the configured id, and the step's own
 * session. The module has no private bindings, so configure is empty.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.domain.model.cronto.CrontoCheckingSettings;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.publicselfservice.application.configuration.steps.CrontoPublicSelfServiceApprovalStealthStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.flow.session.CrontoApprovalStealthStepSession;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CrontoPublicSelfServiceApprovalStealthStepConfig.class)
public final class PublicSelfServiceCrontoApprovalStealthStepModule extends PrivateModule {

    @Override
    protected void configure() {
        // nothing to do
    }

    @Exposed
    @Provides
    CrontoCheckingSettings provideCrontoCheckingSettings(
            CrontoPublicSelfServiceApprovalStealthStepConfig config) {

        // The config's Cronto settings are handed over unchanged.
        return config.getSettings();
    }

    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(
            CrontoPublicSelfServiceApprovalStealthStepConfig config) {

        // Resolves the configured id to the AuthenticationMethod this step is recorded under.
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    @Exposed
    @Provides
    CrontoApprovalStealthStepSession provideCrontoFactorStealthStepSession(FlowSession flowSession) {
        // Has no scope, so each injection looks the step session up again from the FlowSession of
        // the current flow.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, CrontoApprovalStealthStepSession.class);
    }
}
