/*
 * Turns the CSV user export configuration into exposed CsvUsersExportSettings: charset, context
 * keys, separation character, and whether the export is full or basic. The module is tied to
 * CsvUsersExportConfig through its annotation.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.CsvUsersExportConfig;
import com.taldezo.iam.admin.domain.model.user.CsvUsersExportSettings;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.nio.charset.Charset;

@ModuleForConfig(CsvUsersExportConfig.class)
public final class CsvUsersExporterModule extends PrivateModule {

    @Provides
    @Exposed
    CsvUsersExportSettings provideUserCsvExportSettings(CsvUsersExportConfig config) {
        return CsvUsersExportSettings.builder()
            .charset(Charset.forName(config.getCharset()))
            .contextKeys(config.getContextKeys())
            .fullExport(fullExport(config.getType()))
            .separationCharacter(config.getSeparationCharacter())
            .build();
    }

    /**
     * FULL maps to true and BASIC to false; any other constant throws, so a type added to the enum
     * must be mapped here. A null type throws a NullPointerException from the switch.
     */
    private static boolean fullExport(CsvUsersExportConfig.DownloadType type) {
        switch (type) {
            case FULL:
                return true;
            case BASIC:
                return false;
            default:
                throw new IllegalStateException("Unknown CSV download type: " + type);
        }
    }

    @Override
    protected void configure() {}
}
