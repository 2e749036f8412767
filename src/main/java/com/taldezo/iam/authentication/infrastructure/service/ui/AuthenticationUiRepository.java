/*
 * Supplies the step UI creator tables for authentication steps to the shared
 * DefaultStepUiConfigRepository. Both tables are built once, when the class loads: default
 * creators by scanning this class's package, and custom creators through AuthenticationExtension.
 * The step config classes those tables cover are also exposed publicly. The injected factories are
 * passed to the base class, which uses the two tables through the overridden accessors.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.authentication.api.infrastructure.AuthenticationExtension;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.ui.api.domain.service.CustomStepUiCreator;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.CustomStepUiCreatorFactory;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.DefaultStepUiConfigRepository;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.ScreenConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsCreator;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsCreatorFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Set;

public class AuthenticationUiRepository extends DefaultStepUiConfigRepository {
    /**
     * Scanning is keyed by this class's package name, so creators for these screens must be placed
     * in that package to be found.
     */
    private static final Map<ScreenConfig,  Class<? extends StepUiSettingsCreator>> DEFAULT_STEP_UI_CREATORS =
        scanDefaultUiCreatorClasses(AuthenticationUiRepository.class.getPackageName());


    /**
     * Custom creators are loaded with AuthenticationExtension as the extension type, keeping them
     * apart from creators for other flow kinds.
     */
    private static final Map<ScreenConfig, Class<? extends CustomStepUiCreator>> CUSTOM_STEP_UI_CREATORS =
        loadCustomUiCreatorClasses(AuthenticationExtension.class);

    /**
     * Must stay declared after both maps: static fields initialize in textual order, so moving it
     * earlier would pass null maps to the extraction.
     */
    public static final Set<Class<? extends FlowStepConfig>> DEFAULT_UI_CAPABLE_AUTH_STEP_CONFIG_CLASSES =
        extractStepConfigClasses(DEFAULT_STEP_UI_CREATORS, CUSTOM_STEP_UI_CREATORS);

    @Inject
    public AuthenticationUiRepository(
        Provider<StepUiSettingsCreatorFactory> creatorFactory,
        Provider<CustomStepUiCreatorFactory> customCreatorFactory) {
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
