/*
 * Produces the UI settings for the Airlock 2FA migration page. The page id is the fixed
 * AIRLOCK_2FA_MIGRATION path, the step id comes from configuration, and the UI tenant id is read
 * from the global UI attributes through a provider at each call. The current step action plays no
 * part, so every call yields the same page, differing only in tenant.
 */
package com.taldezo.iam.login.rest.infrastructure.service.ui.authentication;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.ui.api.domain.model.step.KnownStepUiPath;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiService;
import com.taldezo.iam.flow.ui.infrastructure.settings.SimpleDefaultUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.login.rest.application.configuration.ui.authentication.Airlock2FAActivationAuthenticationStepUiConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * UI service for a step to migrate to Airlock 2FA.
 */
@LogicForConfig(Airlock2FAActivationAuthenticationStepUiConfig.class)
public final class Airlock2FAActivationAuthenticationStepUiService implements StepUiService {

    /**
     * Key under which the page settings carry the configured flag for showing the app device
     * activation link.
     */
    private static final String SHOW_APP_DEVICE_ACTIVATION_LINK = "showAppDeviceActivationLink";

    private final Airlock2FAActivationAuthenticationStepUiConfig config;
    /**
     * A provider, so the tenant id is taken from the attributes current when toSettings runs, not
     * when the service was built.
     */
    private final Provider<GlobalUiAttributes> globalUiAttributes;

    @Inject
    Airlock2FAActivationAuthenticationStepUiService(Airlock2FAActivationAuthenticationStepUiConfig config,
                                                    Provider<GlobalUiAttributes> globalUiAttributes) {
        this.config = config;
        this.globalUiAttributes = globalUiAttributes;
    }

    @Override
    public StepUiSettings toSettings(StepAction currentStepAction) {
        SimpleDefaultUiSettings settings = SimpleDefaultUiSettings.builder()
                .pageId(KnownStepUiPath.AIRLOCK_2FA_MIGRATION.getPath())
                .stepId(config.getStepId())
                .uiTenantId(globalUiAttributes.get().uiTenantId())
                .build();
        // The flag goes into the page settings of the already built object, so it travels with the
        // returned settings.
        settings.getPageSettings().put(SHOW_APP_DEVICE_ACTIVATION_LINK, config.isShowAppDeviceActivationLink());
        return settings;
    }
}
