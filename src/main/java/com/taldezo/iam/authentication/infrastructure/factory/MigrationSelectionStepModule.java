/*
 * Private Guice module for the migration selection step. It exposes the step's session, found in
 * the current flow session, and the list of selectable migration options built from the step
 * config. Each option is paired with its condition, which PluginConfigToLogic turns into logic.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.migration.MigrationSelectionStepConfig;
import com.taldezo.iam.authentication.domain.model.migration.MigrationSelectionStepSession;
import com.taldezo.iam.authentication.domain.model.migration.SelectableMigrationOption;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(MigrationSelectionStepConfig.class)
public class MigrationSelectionStepModule extends PrivateModule {

    @Exposed
    @Provides
    MigrationSelectionStepSession provideMigrationStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, MigrationSelectionStepSession.class);
    }

    @Exposed
    @Provides
    List<SelectableMigrationOption> provideMigrationOptions(MigrationSelectionStepConfig config,
            PluginConfigToLogic configToLogic) {
        // Keeps the config's order, and each condition is resolved to logic when the list is
        // provided. Stream.toList returns an unmodifiable list, which is empty when no options are
        // configured.
        return config.getAllMigrationOptions().stream()
                .map(x -> new SelectableMigrationOption(
                        x.getOption(),
                        configToLogic.getLogic(x.getCondition())
                ))
                .toList();
    }

    @Override
    protected void configure() {
        // empty
    }

}
