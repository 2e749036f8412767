/*
 * Derives captcha bindings for the current flow step and the incoming HTTP request. The provider
 * and enforcement bindings both start from the optional current step config, keep it only when it
 * is a CaptchaStepConfig, and read that step's captcha provider config. The solution binding reads
 * a request header. All three are exposed, and the missing cases fall back to an empty Optional or
 * a false enforcement flag rather than failing.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.captcha;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.shared.api.domain.model.captcha.CaptchaProvider;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CaptchaProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CaptchaStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CustomCaptchaConfig;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaEnforcement;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaSolution;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

@ModuleForConfig(CaptchaProcessorConfig.class)
public class CaptchaProcessorModule extends PrivateModule {

    private static final String CAPTCHA_SOLUTION_HEADER = "X-Captcha-Solution";

    @SuppressWarnings("unused")
    @Provides
    @Exposed
    Optional<CaptchaProvider> providesCaptchaProvider(Optional<FlowStepConfig> currentStepConfig,
            PluginConfigToLogic toLogic) {

        // Empty when there is no current step, when the step is not a captcha step, or when its
        // provider config is null, because map turns a null result into an empty Optional.
        return currentStepConfig.filter(CaptchaStepConfig.class::isInstance)
                .map(CaptchaStepConfig.class::cast)
                .map(CaptchaStepConfig::getCaptchaProvider)
                .map(toLogic::getLogic);
    }

    @SuppressWarnings("unused")
    @Provides
    @Exposed
    CaptchaEnforcement providesCaptchaEnforcement(Optional<FlowStepConfig> currentStepConfig, PluginConfigToLogic toLogic) {

        final Optional<CustomCaptchaConfig> customCaptchaConfig = currentStepConfig.filter(CaptchaStepConfig.class::isInstance)
                .map(CaptchaStepConfig.class::cast)
                .map(CaptchaStepConfig::getCaptchaProvider)
                .filter(CustomCaptchaConfig.class::isInstance)
                .map(CustomCaptchaConfig.class::cast);

        // True only for a CustomCaptchaConfig whose enforce flag is set. A missing step, a
        // non-captcha step or any other provider type all give new CaptchaEnforcement(false).
        return new CaptchaEnforcement(customCaptchaConfig.isPresent() && customCaptchaConfig.get().isEnforceCaptchaForStep());
    }

    @SuppressWarnings("unused")
    @Provides
    @Exposed
    Optional<CaptchaSolution> provideCaptchaSolution(HttpServletRequest request) {
        // getHeader returns null for an absent header, so a request without X-Captcha-Solution
        // yields an empty Optional.
        return Optional.ofNullable(request.getHeader(CAPTCHA_SOLUTION_HEADER)).map(CaptchaSolution::new);
    }

    @Override
    protected void configure() {
    }
}
