package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.oath.OathOtpAuthStepConfig;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.CommonOathOtpCheckModule;

/**
 * Configures the {@link OathOtpAuthStepConfig}.
 *
 */
@ModuleForConfig(OathOtpAuthStepConfig.class)
public final class OathOtpAuthenticationStepModule extends CommonOathOtpCheckModule {
}
