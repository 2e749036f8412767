/*
 * Builds a request-scoped log service from the admin app's log viewer section. Each configured log
 * file becomes a LogFileInfo carrying its translation key, charset and absolute path, and the list
 * is paired with a new ElogParser.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.logviewer.LogViewer;
import com.taldezo.iam.admin.application.service.logs.LogService;
import com.taldezo.iam.admin.domain.model.logs.LogFileInfo;
import com.taldezo.iam.common.domain.service.logs.ElogParser;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class LogServiceModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    LogService provide(Provider<Adminapp> adminapp) {
        // getLogViewer may return null, so it is wrapped before logFiles checks it.
        Optional<LogViewer> logViewer = Optional.ofNullable(adminapp.get().getLogViewer());
        return new LogService(logFiles(logViewer), new ElogParser());
    }

    private List<LogFileInfo> logFiles(Optional<LogViewer> optionalLogviewer) {
        // Without a log viewer the service is still built, just with no log files.
        if (optionalLogviewer.isEmpty()) {
            return Collections.emptyList();
        }
        LogViewer logviewer = optionalLogviewer.get();
        return logviewer.getLogFiles().stream()
                .map(file -> LogFileInfo.builder()
                        .key(file.getNameTranslationKey())
                        .charset(file.getCharset())
                        .filePath(file.getFile().getAbsolutePath())
                        .build())
                .toList();
    }

    @Override
    protected void configure() {
    }
}
