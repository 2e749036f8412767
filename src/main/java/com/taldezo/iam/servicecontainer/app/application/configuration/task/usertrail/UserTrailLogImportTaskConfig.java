/*
 * Holds the settings of an on-demand task that imports user trail log files from a directory tree
 * into the user trail log database. The framework fills the annotated fields. getLogic then builds
 * a file service from the directory and filename pattern, and a parser service that wraps an
 * ElogParser. It puts these, the target repository and the delete flag into a
 * UserTrailLogImportTaskSettings record and passes that record to the importer logic. Each call to
 * getLogic builds new services, so the config keeps no state between calls.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.usertrail;

import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.common.domain.service.logs.ElogParser;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.domain.model.task.usertrail.UserTrailLogImporterTaskLogic;
import com.taldezo.iam.servicecontainer.app.domain.service.fileloader.FileService;
import com.taldezo.iam.servicecontainer.app.domain.service.usertraillog.UserTrailLogParserService;
import com.taldezo.iam.servicecontainer.app.infrastructure.fileloader.RecursiveFileService;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Configuration for the {@link UserTrailLogImporterTaskLogic}.
 */
@Plugin(
    description = "<p>Task to import user trail log files into the user trail log database.</p>\n" +
        "<p>This task is typically used once in a migration scenario where logs from existing user trail log files\n" +
        "should be imported into the database. This task also imports logs from files in subdirectories.</p>\n" +
        "<p>Note:</p>\n" +
        "<ul>\n" +
        "\t<li><p>This task should only be run on demand and should not be scheduled on a regular basis. Logs will be\n" +
        "\timported multiple times if the task is run multiple times for the same files.</p></li>\n" +
        "\t<li><p>A log file is always either imported completely or not at all. If an error occurs while importing a\n" +
        "\tlog file, the task is stopped, no logs are imported from this file and the source file remains unchanged.</p></li>\n" +
        "\t<li><p>This task works on parsable user trail log files only. The default naming of these files is\n" +
        "\t\"medusa-usertrail.log\".</p></li>\n" +
        "</ul>",
    displayName = "User Trail Log Import Task"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class UserTrailLogImportTaskConfig implements TaskConfig {

    /**
     * Required; it is resolved from the shared global repository reference, and its repository is
     * where the imported entries are stored.
     */
    @PluginProperty(
        description = "Defines the user trail log database into which file based logs are to be imported.",
        globalPluginReference = "globalUserTrailLogRepository",
        optional = false
    )
    private UserTrailLogRepositoryConfig databaseRepository;

    /**
     * The framework requires that this path exists and is a directory; with filenameFilter it is
     * one of the two inputs that decide which files the file service offers for import.
     */
    @FileProperty(
        description = "<p>The directory from which user trail log files will be imported. All filenames matching the " +
            "filter pattern are used. </p>\n" +
            "<p>If a relative path is specified, the task will look for directories within your config folder.\n" +
            "Note that this task will search all nested subdirectories.</p>",
        optional = false,
        exampleValues = {"/var/airlock/usertraillogs", "./userTrailLogs"},
        assureExistence = true,
        isDirectory = true,
        displayName = "Import Directory"
    )
    private File importDirectory;
    private static final String IMPORT_DIRECTORY_FIELD_NAME = "Import Directory";

    /**
     * The whole filename must match; with the default, "medusa-usertrail.log" and
     * "medusa-usertrail.log.12" match, but "medusa-usertrail.log.old" does not, because the
     * optional suffix allows only a dot followed by digits.
     */
    @RegexProperty(
        description = "<p>Import filename regular expression pattern.</p>\n" +
            "<p>Only filenames completely matching this regular expression are imported.",
        optional = true,
        defaultValue = "medusa-usertrail\\.log(\\.\\d+)?",
        exampleValues = {"medusa-usertrail\\.log(\\.\\d+)?"}
    )
    private Pattern filenameFilter;

    /**
     * Defaults to false, so imported files stay in place unless enabled; the flag is only copied
     * into the settings record for the importer logic to act on.
     */
    @BooleanProperty(
        description = "If enabled, successfully imported user trail log files within the specified directory are deleted.",
        defaultValue = "false",
        optional = true
    )
    private boolean deleteFilesAfterImport;

    @Override
    public Task getLogic() {
        // The file service gets the root directory and the filename pattern, the only inputs here
        // that select which files are imported.
        FileService fileService = new RecursiveFileService(importDirectory, filenameFilter);
        // Each call creates its own parser service, which wraps a new ElogParser instance.
        UserTrailLogParserService parserService = new UserTrailLogParserService(new ElogParser());
        // Arguments must follow the record's component order: repository, file service, parser
        // service, then the delete flag.
        UserTrailLogImportTaskSettings settings = new UserTrailLogImportTaskSettings(
            databaseRepository.getRepository(),
            fileService,
            parserService,
            deleteFilesAfterImport
        );
        return new UserTrailLogImporterTaskLogic(settings);
    }
}
