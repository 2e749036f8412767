/*
 * Private Guice module for a migration selection option. It declares no bindings in configure and
 * exposes only the Option held by its MigrationSelectionOptionConfig to the enclosing injector.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.migration.MigrationSelectionOptionConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(MigrationSelectionOptionConfig.class)
public class MigrationSelectionOptionModule extends PrivateModule {

    @Provides
    @Exposed
    Option provideOption(MigrationSelectionOptionConfig config) {
        return config.getOption();
    }

    @Override
    protected void configure() {
        // empty
    }

}
