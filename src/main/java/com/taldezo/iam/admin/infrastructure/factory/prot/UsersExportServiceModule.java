/*
 * Builds the list of user exporters from the optional users configuration and exposes only
 * UsersExportService. The list stays private to this module, so only bindings made here can inject
 * it. Each export entry is turned into runtime logic through PluginConfigToLogic and cast to
 * UsersExporter.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.user.UsersExportService;
import com.taldezo.iam.admin.application.service.user.UsersExporter;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UsersExportServiceModule extends PrivateModule {
    @Provides
    List<UsersExporter> provideExporters(Optional<UsersConfiguration> usersConfiguration,
                                         PluginConfigToLogic configToLogic) {
        // A missing users configuration and one with no export setting both give an empty list, so
        // orElseThrow below cannot fail.
        if (usersConfiguration.flatMap(UsersConfiguration::getExport).isEmpty()) {
            return List.of();
        }

        // The cast throws ClassCastException if the logic built for the export entry is not a
        // UsersExporter.
        return Stream.of(usersConfiguration.get().getExport().orElseThrow())
                .map(configToLogic::getLogic)
                .map(UsersExporter.class::cast)
                .collect(Collectors.toList());
    }

    @Override
    protected void configure() {
        bind(UsersExportService.class);
        expose(UsersExportService.class);
    }
}
