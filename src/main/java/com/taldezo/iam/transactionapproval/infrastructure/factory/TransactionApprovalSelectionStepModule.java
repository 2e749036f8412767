/*
 * Builds what a selection step injects from its config and the current flow session: the general
 * selection settings, optional last-selection settings and the step's own session state. Each
 * provider is exposed from this private module, and none is scoped, so each one runs again on
 * every injection. Building the settings from config is left to the shared factory.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.selection.SelectionStepConfig;
import com.taldezo.iam.flow.shared.domain.model.selection.step.LastSelectionSettings;
import com.taldezo.iam.flow.shared.domain.model.selection.step.SelectionSettings;
import com.taldezo.iam.flow.shared.domain.model.selection.step.SelectionStepSession;
import com.taldezo.iam.flow.shared.infrastructure.factory.SelectionSettingsFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(SelectionStepConfig.class)
public final class TransactionApprovalSelectionStepModule extends PrivateModule {

    @SuppressWarnings("MethodMayBeStatic")
    @Exposed
    @Provides
    SelectionSettings provideSelectionSettings(SelectionStepConfig config) {
        return SelectionSettingsFactory.createSelectionSettings(config);
    }

    @SuppressWarnings({"MethodMayBeStatic", "OptionalUsedAsFieldOrParameterType"})
    @Exposed
    @Provides
    Optional<LastSelectionSettings> provideLastSelectionSettings(SelectionStepConfig config) {
        // The settings are keyed by the step id together with the last-selection repository
        // config. Because the return type is Optional, the factory can report absence as empty,
        // and injection points must request Optional<LastSelectionSettings> rather than the bare
        // type.
        return SelectionSettingsFactory.createLastSelectionSettings(config.getStepId(), config.getLastSelectionRepositoryConfig());
    }

    @SuppressWarnings({"MethodMayBeStatic", "UnusedMethod"})
    @Exposed
    @Provides
    SelectionStepSession provideSelectionStepSession(FlowSession flowSession) {
        // Needs a FlowSession binding from elsewhere in the injector; the step session is looked
        // up from it by its class.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, SelectionStepSession.class);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void configure() {
    }
}
