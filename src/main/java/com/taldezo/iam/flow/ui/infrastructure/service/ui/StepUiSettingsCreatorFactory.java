/*
 * Gets creator instances from the Guice injector, so their dependencies are injected; the creator
 * class comes from DefaultStepUiConfigRepository's default table.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.google.inject.Injector;

import jakarta.inject.Inject;

/**
 * Creates default step UI creators through dependency injection.
 */
public class StepUiSettingsCreatorFactory {

    private final Injector injector;

    @Inject
    public StepUiSettingsCreatorFactory(Injector injector) {
        this.injector = injector;
    }

    public StepUiSettingsCreator create(Class<? extends StepUiSettingsCreator> creatorClass) {
        return injector.getInstance(creatorClass);
    }
}
