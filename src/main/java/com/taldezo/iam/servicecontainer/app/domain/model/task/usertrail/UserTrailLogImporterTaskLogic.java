/*
 * Imports user trail log entries from files listed by the configured file service into the
 * repository, one file at a time. Each file is read as UTF-8 lines and parsed by the settings'
 * parser service. Entries with a non-empty target id are inserted, and the file is optionally
 * deleted afterwards. Progress advances by an equal share per file. A FailureException while
 * listing or handling a file marks the task failed, and a stop request ends the run quietly;
 * either way the number imported so far is returned and logged.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.usertrail;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.service.logs.UserTrailLogParserHelper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.usertrail.UserTrailLog;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.usertrail.UserTrailLogImportTaskSettings;
import com.google.common.base.Stopwatch;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Logic of the user trail log importer task.
 */
public final class UserTrailLogImporterTaskLogic extends AbstractTask {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserTrailLogImporterTaskLogic.class);

    private final UserTrailLogImportTaskSettings settings;

    @Override
    protected void executeInternal() {
        Stopwatch timer = Stopwatch.createStarted();
        int importedLoglines = importUserTrailLogs();
        timer.stop();
        LOG.info(String.format("Imported %d user trail logs in total. Task duration: %dms",
                importedLoglines, timer.elapsed(TimeUnit.MILLISECONDS)));
    }

    private int importUserTrailLogs() {
        final List<File> files;
        try {
            // If listing fails, nothing is imported and the task is marked failed.
            files = settings.fileService().findFiles();
        } catch (FailureException e) {
            LOG.warn(getLogType(), String.format("Error while fetching user trail logs: %s", e.getMessage()));
            assureTaskFailsIncomplete();
            return 0;
        }
        // Float division, so an empty list gives Infinity rather than an exception; the loop is
        // skipped and progress is set to 100. With three files, progress reads 33, 67, then 100.
        final float percentagePointsPerFile = 100f / files.size();
        float progress = 0f;
        int importedLoglines = 0;
        setProgressPercentage(0);

        for (File file : files) {
            // Checked before each file, so a file already started is finished. Stopping does not
            // mark the task failed.
            if (checkShouldStop()) {
                LOG.info("User trail log import task stopped incomplete.");
                return importedLoglines;
            }
            try {
                final List<String> rawLogLines = readFileLines(file);
                List<UserTrailLog> userTrailLogs = parseToUserTrailLog(rawLogLines);
                // A file that parsed to nothing skips the insert but is still deleted if
                // configured.
                if (!userTrailLogs.isEmpty()) {
                    importedLoglines += importToPersistence(userTrailLogs, file);
                }
                // Reached only after a successful import, so a file whose handling threw stays in
                // place.
                if (settings.isDeleteFilesAfterImport()) {
                    settings.fileService().deleteFile(file);
                }
                progress += percentagePointsPerFile;
                setProgressPercentage(Math.round(progress));
            } catch (FailureException e) {
                LOG.warn(getLogType(),
                        String.format("Error while importing user trail logs from %s: %s", file, e.getMessage()));
                assureTaskFailsIncomplete();
                // The remaining files are not attempted in this run.
                return importedLoglines;
            }
        }
        setProgressPercentage(100);
        return importedLoglines;
    }

    private static List<String> readFileLines(File file) {
        // try-with-resources closes the file after toList has collected every line into memory.
        try (Stream<String> lines = Files.lines(Paths.get(file.getPath()), StandardCharsets.UTF_8)) {
            LOG.debug("Read log lines from file: " + file.getPath());
            return lines.toList();
        } catch (AccessDeniedException e) {
            // AccessDeniedException extends IOException, so it must be caught first to get this
            // separate message.
            throw new FailureException(String.format("Permission error while accessing file: %s", file));
        } catch (IOException e) {
            throw new FailureException(String.format("Error while importing file %s: %s", file, e.getMessage()));
        }
    }

    private List<UserTrailLog> parseToUserTrailLog(List<String> logLines) {
        List<UserTrailLog> userTrailLogs = settings.parserService().parse(logLines);
        LOG.debug(String.format("Parsed %d log lines to user trail logs", userTrailLogs.size()));
        return userTrailLogs;
    }

    private int importToPersistence(List<UserTrailLog> userTrailLogs, File fileName) {
        // Filter out logs with an empty 'uid' field
        int importedLogCount = settings.repository()
                .insert(userTrailLogs.stream().filter(UserTrailLogParserHelper::hasNonEmptyTargetIdField).toList());

        // The skipped figure is the list size minus what insert reports, so it equals the
        // filtered-out count only if insert counts every entry it was given.
        LOG.debug(String.format("%d user trail logs were skipped due to an empty 'uid' field", userTrailLogs.size() - importedLogCount));
        LOG.info(String.format("Imported %d user trail logs to persistence from file %s", importedLogCount, fileName));
        return importedLogCount;
    }

    @SuppressFBWarnings(justification = "generated code")
    public UserTrailLogImporterTaskLogic(UserTrailLogImportTaskSettings settings) {
        this.settings = settings;
    }
}
