package com.taldezo.iam.authentication.infrastructure.factory;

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

/** DI module configuring a selection step. */
@ModuleForConfig(SelectionStepConfig.class)
public final class AuthenticationSelectionStepModule extends PrivateModule {

    /** Provides {@link SelectionSettings} usable by a selection step. */
    @Exposed
    @Provides
    SelectionSettings provideSelectionSettings(SelectionStepConfig selectionStepConfig) {
        return SelectionSettingsFactory.createSelectionSettings(selectionStepConfig);
    }

    /** Provides {@link LastSelectionSettings} usable by a selection step, if a repository has been configured. */
    @Exposed
    @Provides
    Optional<LastSelectionSettings> provideLastSelectionSettings(SelectionStepConfig selectionStepConfig) {
        // Returns an empty Optional when no last-selection repository is configured. The step id
        // is passed along with the repository config.
        return SelectionSettingsFactory.createLastSelectionSettings(selectionStepConfig.getStepId(),
                selectionStepConfig.getLastSelectionRepositoryConfig());
    }

    /** Provides the {@link SelectionStepSession} of a selection step. */
    @Exposed
    @Provides
    SelectionStepSession provideSelectionStepSession(FlowSession flowSession) {
        // Unscoped, so the step session is fetched from the current flow session on every
        // injection rather than cached when the module is built.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, SelectionStepSession.class);
    }

    @Override
    protected void configure() {
        // Nothing here
    }
}
