package com.taldezo.iam.servicecontainer.app.domain.model.task.token;

import com.taldezo.iam.base.misc.file.FileName;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.renderer.util.TokenOrderInfoUtils;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.core.misc.util.report.aggregation.AggregateReport;
import com.taldezo.iam.core.misc.util.report.aggregation.ReportData;
import com.taldezo.iam.core.misc.util.report.barcode.BarcodeGenerator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenHandlingException;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenTaskStrategy;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.token.AbstractTokenReportStrategyConfig;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Base class for all reporting token strategies. A report strategy is responsible to fetch tokens and to render reports.
 *
 */
public abstract class AbstractTokenReportStrategy<TOKEN extends Token, CONFIG extends AbstractTokenReportStrategyConfig> implements TokenTaskStrategy<TOKEN> {

    private static final ELogger LOG = ELoggerFactory.getLogger(AbstractTokenReportStrategy.class);

    private static final FastDateFormat LETTER_DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy");

    private final CONFIG config;
    /**
     * Null until preprocess or the first addReportData. It holds the report data of one run for
     * the aggregate report.
     */
    private List<ReportData> reports;

    protected AbstractTokenReportStrategy(CONFIG strategyConfig) {
        config = strategyConfig;
    }

    protected CONFIG getConfig() {
        return config;
    }

    private void initReports() {
        reports = new ArrayList<>();
    }

    /**
     * This method adds the supplied report data to the internal list. The report data denotes an aggregated report and the report data needs to be
     * added, or else the aggregate report will be empty.
     * <p>
     * There is no need for subclasses to manage and access the internal list itself.
     */
    protected void addReportData(ReportData reportData) {
        // Without an aggregate report, the data is dropped and the list stays untouched.
        if (config.getAggregateReport() == null) {
            return;
        }
        if (reports == null) {
            initReports();
        }
        reports.add(reportData);
    }

    @Override
    public final void preprocess() {
        // Starts a fresh list on every run, so the aggregate report only covers data added since
        // then.
        initReports();
    }

    @Override
    public final void handleToken(TOKEN token, long startTime) throws TokenHandlingException {
        // Only assignments with a pending new order are handled. All required order options must
        // be present and no excluded one. With no required options, any assignment without an
        // excluded option passes.
        for (TokenAssignment ta : token.getAssignments()) {
            if (!ta.isOrderNew()) {
                continue;
            }

            // check required options and excluded order options
            int nReq = 0;
            int nExcl = 0;

            List<String> requiredOrderOptions = config.getRequiredOrderOptions();
            for (String opt : ta.getOrderOptions()) {
                if (requiredOrderOptions.contains(opt)) {
                    nReq++;
                }
                if (config.getExcludingOrderOptions().contains(opt)) {
                    nExcl++;
                }
            }

            if (nExcl == 0 && nReq == requiredOrderOptions.size()) {
                try {
                    // Any exception ends handling of this token, including its remaining
                    // assignments.
                    handleTokenAssignment(token, ta, startTime);
                } catch (Exception e) {
                    throw new TokenHandlingException(e);
                }
            }
        }
    }

    /**
     * Handle a token for a given assignment. Note that {@link TokenAssignment#isOrderNew} has to be {@code true} so that the assignment is handled
     * (call {@link TokenAssignment#cancelOrderNew()} to reset it after you are done with handling the assignment).
     *
     * @param orderTime the start time of the batch run
     */
    protected abstract void handleTokenAssignment(TOKEN token, TokenAssignment ta, long orderTime) throws Exception;

    private void handleAggregateReport() throws ReportRendererException, IOException {

        AggregateReport aggregateReport = config.getAggregateReport();
        // No aggregate file is written when nothing was configured or collected.
        if (aggregateReport == null || reports == null || reports.isEmpty()) {
            return;
        }

        // render aggregate report
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Rendered into memory first, so no file is touched if rendering fails.
        aggregateReport.renderReport(reports, bos);

        File selectedWorkingDir = selectWorkingDirectory();
        FileName filename = aggregateReport.generateFileName();
        File outputFile = new File(selectedWorkingDir, filename.value());

        // An existing file is never overwritten.
        if (outputFile.exists()) {
            throw new IOException("File \"" + filename + "\" already exists in directory "
                    + "\"" + selectedWorkingDir.getAbsolutePath() + "\" when storing rendered password.");
        }

        // When a working directory is configured, the file is written there and then moved to the
        // output directory.
        writeToFile(
                config.getWorkingDirectory(),
                config.getOutputDirectory(),
                bos,
                selectedWorkingDir,
                outputFile.getName(),
                outputFile
        );
    }

    private void writeToFile(
            File workingDir,
            File configuredOutputDir,
            ByteArrayOutputStream bos,
            File selectedWorkingDir,
            String filename,
            File outputFile
    ) throws IOException {
        // An empty rendering writes no file.
        if ((selectedWorkingDir != null) && (bos.size() > 0)) {
            // write rendered report
            // noinspection DuplicatedCode
            try (OutputStream out = Files.newOutputStream(outputFile.toPath())) {
                bos.writeTo(out);
                out.flush();
            }

            if (workingDir != null) {
                File targetFile = new File(configuredOutputDir, filename);
                // The move is only attempted when the output directory has no file of that name.
                if (targetFile.exists()) {
                    throw new IOException("Cannot move generated file \"" + filename + "\" "
                            + "from working directory (" + workingDir.getAbsolutePath()
                            + ") to output directory (" + configuredOutputDir.getAbsolutePath()
                            + ") because it already exists in the output directory."
                    );
                } else {
                    try {
                        com.taldezo.iam.base.misc.io.Files.replaceFile(outputFile, targetFile);
                    } catch (IOException e) {
                        throw new IOException("Moving generated file \"" + filename + "\" "
                                + "from working directory ("
                                + workingDir.getAbsolutePath()
                                + ") to output directory ("
                                + configuredOutputDir + ") failed. Cause: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * The working directory wins over the output directory when both are configured.
     */
    private File selectWorkingDirectory() {
        // depending on config: working tmp directory or output dir
        return (config.getWorkingDirectory() == null) ? config.getOutputDirectory() : config.getWorkingDirectory();
    }

    private static final class ReportsFilenameFilter implements FilenameFilter {
        private final String filePrefix;
        private final File outputDir;
        private final String fileSuffix;
        private final String username;
        private final String uniqueIdentifier;

        private ReportsFilenameFilter(String filePrefix, File outputDir, String fileSuffix, String username, String uniqueIdentifier) {
            this.filePrefix = filePrefix;
            this.outputDir = outputDir;
            this.fileSuffix = fileSuffix;
            this.username = username;
            this.uniqueIdentifier = uniqueIdentifier;
        }

        /**
         * Accepts names of the form prefix + username + "-" [+ identifier + "-"] + start time +
         * suffix, with username and identifier sanitized as in the file name. An empty identifier
         * matches only the reports of that user without an identifier.
         */
        @Override
        public boolean accept(File dir, String name) {
            // "filePrefix" + "username-" + "uniqueIdentifier-" (if not empty)
            String beginning = FileName.builder().prefix(filePrefix).element(username).suffix("-").build().value();
            if (!uniqueIdentifier.isEmpty()) {
                beginning += FileName.builder().element(uniqueIdentifier).suffix("-").build().value();
            }
            // Only files directly in the configured output directory match.
            return dir.equals(outputDir) && name.matches(Pattern.quote(beginning) + "\\d+" + Pattern.quote(fileSuffix));
        }
    }

    @Override
    public final void postprocess() {
        // Errors are logged, not thrown, so a failing aggregate report never fails the run.
        try {
            handleAggregateReport();
        } catch (ReportRendererException e) {
            LOG.error(LogTypes.SERVER_INFO_SYS, "Error in Password batch task while rendering aggregate report (" + e.getMessage() + ").", e);
        } catch (IOException e) {
            LOG.error(LogTypes.SERVER_INFO_SYS, "Error in Password batch task while generating aggregate report (" + e.getMessage() + ").", e);
        }
    }

    /**
     * Render a report and optionally store it in the output directory and/or in a tmp directory.
     * <p>
     * The content of this method is generic and can be used for rendering reports for different token types. The start time is part of
     * the file name. If a working directory is configured, the file is written there and then moved over to the output directory.
     * There is no obligation of the caller of this method to handle {@link ReportData}.
     *
     * @param uniqueTokenIdentifier Identifies the token the report is rendered for; it is part of the file name and, if old reports are
     *                              to be deleted, only old reports of the user for this identifier are deleted.
     */
    protected ReportData renderReport(
            Token token,
            PersistentUser user,
            long startTime,
            Map<String, Object> extraParams,
            String uniqueTokenIdentifier
    ) throws ReportRendererException, IOException {

        // Stays null without an output directory. The report is then only rendered in memory and
        // the report data carries no filename.
        File file = null;
        FileName filename = createFilename(user.getName(), startTime, uniqueTokenIdentifier);
        if (config.getOutputDirectory() != null) {
            // Old reports are deleted before the new one is rendered. If rendering fails
            // afterwards, they are already gone.
            if (config.isDeleteOldReports()) {
                // note: the unique token identifier is kind of an identifier of the resulting report
                deleteOldReports(user.getName(), uniqueTokenIdentifier);
            }
            file = createFile(filename);
        }

        // regarding the logging; the base logging data: serial number and type
        StringBuilder logMsg = new StringBuilder()
                .append("Generated ").append(config.getReportTypeShortDesc())
                .append(" for Token [").append("type='").append(token.getType()).append("'");

        // regarding the logging; for the assigned token we do have a serial number
        String serialId = token.getSerialId();
        if (StringUtils.isNotBlank(serialId)) {
            logMsg.append(", serial='").append(serialId).append('\'');
        }
        Map<String, Object> map = new HashMap<>();

        if (extraParams != null) {
            map.putAll(extraParams);
        }
        // Later puts override earlier ones: user context data overrides extraParams, and username
        // and DateString override both.
        map.putAll(user.getContextData());
        map.put("username", user.getName());
        // Uses the current date, not startTime.
        map.put("DateString", LETTER_DATE_FORMAT.format(new Date()));
        // The token is expected to be assigned to this user; its order data is read from that
        // assignment.
        TokenAssignment ta = token.getAssignmentForUser(user.getName());
        TokenOrderInfoUtils.addOrderInfo(map, ta.getOrderNewUser(), ta.getOrderNewDate());

        BarcodeGenerator barcodeGenerator = config.getBarcodeGenerator();
        if (barcodeGenerator != null) {
            // increment it here so the following two calls (within the if statement) happen after the increment
            barcodeGenerator.incrementSequenceNumber();
            barcodeGenerator.addBarcodeInfo(map);
            // The tracking ID is only set on the token object here; storing it is up to the
            // caller.
            token.setTrackingId(barcodeGenerator.getBarcodeContent());

            // regarding the logging; now, for the letter token we do have also the tracking ID
            logMsg.append(", trackingId='").append(token.getTrackingId()).append('\'');
        }
        logMsg.append("].");

        // determine the language to be used for rendering the report if the language attribute was specified
        String language;
        // The renderer gets a null language when no attribute is configured or the user has no
        // value for it.
        String languageAttributeName = config.getLanguageAttributeName();
        if (languageAttributeName != null) {
            Object languageAttributeValue = user.getContextDataValue(languageAttributeName);
            language = languageAttributeValue == null ? null : languageAttributeValue.toString();
        } else {
            language = null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        config.getReportRenderer().renderReport(language, map, bos);
        ReportData reportData = new ReportData(language, map, (file == null ? null : filename));

        // A non-null file already implies a configured output directory.
        if (config.getOutputDirectory() != null && file != null) {
            writeToFile(bos, file);
        }

        // generate a trace message in the user trail
        UserTrailLogger.log(user.getName(), logMsg.toString());

        return reportData;
    }

    /**
     * @deprecated Call {@link #renderReport(Token, PersistentUser, long, Map, String)} instead.
     */
    @Deprecated
    protected ReportData renderReport(
            Token token,
            PersistentUser user,
            long startTime,
            Map<String, Object> extraParams
    ) throws ReportRendererException, IOException {
        return renderReport(token, user, startTime, extraParams, "");
    }

    protected void writeToFile(ByteArrayOutputStream bos, File file) throws IOException {
        // An empty rendering writes nothing, and the file is never created.
        if (bos.size() > 0) {
            // write Stream into file
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                bos.writeTo(out);
                out.flush();
            }

            if (config.getWorkingDirectory() != null) {
                File targetFile = new File(config.getOutputDirectory(), file.getName());
                if (targetFile.exists()) {
                    throw new IOException("Cannot move generated file \"" + file.getName() + "\" "
                            + "from working directory (" + config.getWorkingDirectory().getAbsolutePath()
                            + ") to output directory (" + config.getOutputDirectory()
                            + ") because it already exists in the output directory."
                    );
                } else {
                    try {
                        // Without options, Files.move fails if the target exists, hence the check
                        // above.
                        Files.move(file.toPath(), targetFile.toPath());
                    } catch (IOException e) {
                        throw new IOException("Moving of generated file \"" + file.getName() + "\" "
                                + "from working directory ("
                                + config.getWorkingDirectory().getAbsolutePath()
                                + ") to output directory ("
                                + config.getOutputDirectory() + ") failed.");
                    }
                }
            }
        }
    }

    /**
     * Create a file for the supplied filename in the working directory or, if none is configured, in the output directory.
     *
     * @param filename the filename
     */
    protected File createFile(FileName filename) throws IOException {
        // depending on config: working tmp directory or output dir
        File targetDir = config.getWorkingDirectory() == null ? config.getOutputDirectory() : config.getWorkingDirectory();
        // Only the path is built and checked here; the file itself is created when it is written.
        File file = new File(targetDir, filename.value());
        if (file.exists()) {
            throw new IOException("File \"" + filename + "\" already exists in directory "
                    + "\"" + targetDir.getAbsolutePath() + "\" when storing rendered generic report.");
        }
        return file;
    }

    /**
     * Returns a file name with the following elements:
     * <ul>
     * <li>the configured file prefix
     * <li>the username
     * <li>a tokens unique identifier or nothing if no token identifier was passed
     * <li>the start time
     * <li>the configured file suffix or the defaulted suffix depending on the renderer
     * </ul>
     */
    private FileName createFilename(String username, long startTime, String uniqueTokenIdentifier) {
        FileName.FileNameBuilder fileNameBuilder = FileName.builder()
                .prefix(config.getFileNamePrefix())
                .element(username)
                .suffix(fileNameSuffix());
        // The token identifier, if any, comes before the start time, so reports of different
        // tokens of one user get distinct names.
        if (uniqueTokenIdentifier.isEmpty()) {
            return fileNameBuilder.element(String.valueOf(startTime)).build();
        }
        return fileNameBuilder.element(uniqueTokenIdentifier).element(String.valueOf(startTime)).build();
    }

    /**
     * @deprecated Use {@link AbstractTokenReportStrategy#createFile(FileName)} instead.
     */
    @Deprecated
    protected File createFile(String username, long startTime) throws IOException {
        return createFile(createFilename(username, startTime, ""));
    }

    /**
     * Delete the old reports of the given user for the given token identifier (or without one, if it is empty) in the output directory.
     */
    protected final void deleteOldReports(String username, String uniqueTokenIdentifier) {
        File outputDir = config.getOutputDirectory();
        String filePrefix = config.getFileNamePrefix();
        File[] oldLists = outputDir.listFiles(new ReportsFilenameFilter(filePrefix, outputDir, fileNameSuffix(), username, uniqueTokenIdentifier));

        // File.listFiles returns null if the directory does not exist or cannot be read; no
        // reports are deleted then.
        if (oldLists != null) {
            for (File oldList : oldLists) {
                LOG.warn(LogTypes.SERVER_INFO_SYS, "Deleting old rendered reports because a new one is generated "
                        + "for this user and this token. UID = \"" + username + "\", "
                        + "Token Identifier = \"" + uniqueTokenIdentifier + "\", "
                        + "file = \"" + oldList.getAbsolutePath() + "\"");
                // A failed delete is logged and the remaining files are still processed.
                if (!oldList.delete()) {
                    LOG.warn(LogTypes.SERVER_INFO_SYS, "Cannot delete old generic report. "
                            + "UID = \"" + username + "\", file = \"" + oldList.getAbsolutePath() + "\".");
                }
            }
        }
    }

    /**
     * @deprecated Use {@link AbstractTokenReportStrategy#deleteOldReports(String, String)} instead.
     */
    @Deprecated
    protected void deleteOldReports(String username) {
        deleteOldReports(username, "");
    }

    private String fileNameSuffix() {
        // A configured suffix gets a leading dot if missing, e.g. "pdf" becomes ".pdf". A null or
        // empty suffix falls back to the renderer's suffix.
        return Strings.isNullOrEmpty(config.getFileNameSuffix())
                ? config.getReportRenderer().fileNameSuffix()
                : org.apache.commons.lang3.Strings.CS.prependIfMissing(config.getFileNameSuffix(), ".");
    }

}
