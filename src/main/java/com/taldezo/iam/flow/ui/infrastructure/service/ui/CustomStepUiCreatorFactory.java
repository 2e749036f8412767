/*
 * Turns an extension's CustomStepUiCreator class into step UI settings. The injector creates the
 * creator, which supplies page id and page settings, while the step id comes from the step config
 * and the UI tenant from the session attributes.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.ui.api.domain.service.CustomStepUiCreator;
import com.taldezo.iam.flow.ui.infrastructure.settings.SimpleDefaultUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.google.inject.Injector;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Creates the UI creators of extensions through dependency injection and builds their step UI
 * settings.
 */
public class CustomStepUiCreatorFactory {

    private final Injector injector;
    private final Provider<GlobalUiAttributes> globalUiAttributes;

    @Inject
    public CustomStepUiCreatorFactory(Injector injector, Provider<GlobalUiAttributes> globalUiAttributes) {
        this.injector = injector;
        this.globalUiAttributes = globalUiAttributes;
    }

    public StepUiSettings createUiSettings(Class<? extends CustomStepUiCreator> creatorClass,
                                           FlowStepConfig stepConfig, StepAction action) {
        // Guice injects the creator's dependencies and returns a new instance per call unless the
        // class is bound in a scope.
        CustomStepUiCreator creator = injector.getInstance(creatorClass);
        // Page id and page settings are both requested with the same step config and action. A
        // step without a step id yields settings with no step id.
        return SimpleDefaultUiSettings.builder()
                .pageId(creator.pageId(stepConfig, action))
                .stepId(stepConfig.getStepId().orElse(null))
                .uiTenantId(globalUiAttributes.get().uiTenantId())
                .pageSettings(creator.pageSettings(stepConfig, action))
                .build();
    }
}
