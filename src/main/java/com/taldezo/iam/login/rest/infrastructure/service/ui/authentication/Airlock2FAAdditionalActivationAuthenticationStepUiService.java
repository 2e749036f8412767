/*
 * Produces the UI settings for the Airlock 2FA additional activation page. The page id is a fixed
 * literal path, the step id comes from configuration, and the UI tenant id is read through a
 * provider at each call. The step action passed in is not consulted, and the page settings gain
 * the configured flag for the app device activation link.
 */
package com.taldezo.iam.login.rest.infrastructure.service.ui.authentication;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiService;
import com.taldezo.iam.flow.ui.infrastructure.settings.SimpleDefaultUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.login.rest.application.configuration.ui.authentication.Airlock2FAAdditionalActivationAuthenticationStepUiConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * UI service for the Airlock 2FA additional activation step.
 */
@LogicForConfig(Airlock2FAAdditionalActivationAuthenticationStepUiConfig.class)
public final class Airlock2FAAdditionalActivationAuthenticationStepUiService implements StepUiService {

    /**
     * Page settings key. It has the same text as the key used by the activation step's service, so
     * the UI reads the flag under one name on both pages.
     */
    private static final String SHOW_APP_DEVICE_ACTIVATION_LINK = "showAppDeviceActivationLink";
    /**
     * A literal path, whereas the activation step's service takes its page id from
     * KnownStepUiPath.
     */
    private static final String PAGE_ID = "airlock-2fa/additional-activation";

    private final Airlock2FAAdditionalActivationAuthenticationStepUiConfig config;
    private final Provider<GlobalUiAttributes> globalUiAttributes;

    @Inject
    Airlock2FAAdditionalActivationAuthenticationStepUiService(Airlock2FAAdditionalActivationAuthenticationStepUiConfig config,
                                                              Provider<GlobalUiAttributes> globalUiAttributes) {
        this.config = config;
        this.globalUiAttributes = globalUiAttributes;
    }

    @Override
    public StepUiSettings toSettings(StepAction currentStepAction) {
        SimpleDefaultUiSettings settings = SimpleDefaultUiSettings.builder()
                .pageId(PAGE_ID)
                .stepId(config.getStepId())
                .uiTenantId(globalUiAttributes.get().uiTenantId())
                .build();
        // Added after build() into the built object's page settings, so the flag is part of what
        // the caller receives.
        settings.getPageSettings().put(SHOW_APP_DEVICE_ACTIVATION_LINK, config.isShowAppDeviceActivationLink());
        return settings;
    }
}
