/*
 * Supplies the step UI creator mappings for public self-service flows to the shared
 * DefaultStepUiConfigRepository base class. Default creators come from a package scan and custom
 * creators are loaded for the public self-service extension type. Both maps are built once, during
 * class initialisation, and the two overrides return them unchanged. The set of step configuration
 * classes that can render a UI is derived from those two maps.
 */
package com.taldezo.iam.publicselfservice.infrastructure.service.ui;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.ui.api.domain.service.CustomStepUiCreator;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.CustomStepUiCreatorFactory;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.DefaultStepUiConfigRepository;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.ScreenConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsCreator;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsCreatorFactory;
import com.taldezo.iam.publicselfservice.api.infrastructure.PublicSelfServiceExtension;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Set;

/**
 * Repository for UI data of configured public self-service flows.
 */
public class PublicSelfServiceUiRepository extends DefaultStepUiConfigRepository {

    /**
     * Declaration order matters: static fields are initialised top to bottom, and both maps must
     * exist before the set below reads them.
     */
    private static final Map<ScreenConfig, Class<? extends StepUiSettingsCreator>> DEFAULT_STEP_UI_CREATORS = scanDefaultUiCreatorClasses(
            "com.taldezo.iam.publicselfservice.infrastructure.settings.ui");
    private static final Map<ScreenConfig, Class<? extends CustomStepUiCreator>> CUSTOM_STEP_UI_CREATORS = loadCustomUiCreatorClasses(
            PublicSelfServiceExtension.class);

    /**
     * Public and static so other code can check whether a step config type has a UI creator
     * without needing an instance of this repository.
     */
    public static final Set<Class<? extends FlowStepConfig>> DEFAULT_UI_CAPABLE_PUBLIC_SELF_SERVICE_STEP_CONFIG_CLASSES = extractStepConfigClasses(
            DEFAULT_STEP_UI_CREATORS, CUSTOM_STEP_UI_CREATORS);

    @Inject
    public PublicSelfServiceUiRepository(Provider<StepUiSettingsCreatorFactory> creatorFactory,
            Provider<CustomStepUiCreatorFactory> customCreatorFactory) {
        // Both factory providers are passed unchanged to the base class.
        super(creatorFactory, customCreatorFactory);
    }

    @Override
    protected Map<ScreenConfig, Class<? extends StepUiSettingsCreator>> defaultStepUiCreators() {
        return DEFAULT_STEP_UI_CREATORS;
    }

    @Override
    protected Map<ScreenConfig, Class<? extends CustomStepUiCreator>> customStepUiCreators() {
        return CUSTOM_STEP_UI_CREATORS;
    }

}
