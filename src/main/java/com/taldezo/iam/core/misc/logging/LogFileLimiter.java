/*
 * Deletes the oldest dated log files in a directory so that at most a configured number remain.
 * The constructor checks the directory, the name pattern and the count before any cleanup.
 * cleanupLogFiles then turns the name pattern into a regex and collects the matching files, with
 * their parsed dates, as LogFile objects. It sorts them by date and deletes all but the newest
 * ones. Files whose names match but whose date part cannot be parsed are logged and left in place.
 */
package com.taldezo.iam.core.misc.logging;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.FastDateFormat;

public class LogFileLimiter {

    private static final ELogger LOG = ELoggerFactory.getLogger(LogFileLimiter.class);

    /**
     * Placeholder in the file name pattern that marks where the date appears; the pattern must
     * contain it.
     */
    public static final String TIMESTAMP_MARKER = "$(timestamp)";

    private final Integer numberOfLogFilesToKeep;
    private final File logDirectory;
    private final String logFileNamePattern;
    private final TimestampFormat timestampFormat;

    /**
     * Leaves every field null or zero so that tests can call the protected helpers directly;
     * cleanupLogFiles cannot work on such an instance.
     */
    @VisibleForTesting
    protected LogFileLimiter() {
        this.logDirectory = null;
        this.logFileNamePattern = null;
        this.timestampFormat = null;
        this.numberOfLogFilesToKeep = 0;
    }

    public LogFileLimiter(File logDirectory, String logFileNamePattern, TimestampFormat timestampFormat, int numberOfLogFilesToKeep) throws IllegalArgumentException {
        this.logDirectory = logDirectory;
        this.logFileNamePattern = logFileNamePattern;

        // A null format falls back to DEFAULT, so later code never sees a null format.
        this.timestampFormat = timestampFormat == null ? TimestampFormat.DEFAULT : timestampFormat;

        this.numberOfLogFilesToKeep = numberOfLogFilesToKeep;

        // Validation runs after all fields are set because each check reads the fields; any
        // failure makes the constructor throw.
        validateLogDirectoy();
        validateLogFileNamePattern();
        validateNumberOfLogFilesToKeep();
    }

    private void validateLogDirectoy() throws IllegalArgumentException {
        // A null directory throws NullPointerException rather than IllegalArgumentException; only
        // the path's existence is checked here.
        Objects.requireNonNull(this.logDirectory, "Log directory is missing.");
        if (!this.logDirectory.exists()) {
            throw new IllegalArgumentException("Log directory" + this.logDirectory.getAbsolutePath() + " doesn't exist.");
        }
    }

    private void validateLogFileNamePattern() throws IllegalArgumentException {
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // an empty string.
        Validate.notEmpty(this.logFileNamePattern, "Log file name pattern is missing.");
        if (!this.logFileNamePattern.contains(TIMESTAMP_MARKER)) {
            throw new IllegalArgumentException("Log file name pattern " + this.logFileNamePattern + " does not contain " + TIMESTAMP_MARKER + ".");
        }
    }

    private void validateNumberOfLogFilesToKeep() throws IllegalArgumentException {
        // Zero is allowed and means every matching file is deleted.
        if (this.numberOfLogFilesToKeep < 0) {
            throw new IllegalArgumentException("\"Number of log files to keep\" is a negative number. It must be at least 0.");
        }
    }

    public void cleanupLogFiles() {
        final Pattern regexPattern = getLogFileRegexPattern(logFileNamePattern, timestampFormat.getTimestampLength());
        final Collection<LogFile> logFiles = getFiles(logDirectory, regexPattern, timestampFormat);
        for (LogFile logFile : getLogFilesToDelete(logFiles, numberOfLogFilesToKeep)) {
            logFile.delete();
        }
    }

    protected Collection<LogFile> getFiles(File directory, Pattern logFilePattern, TimestampFormat format) {
        final Collection<LogFile> filteredLogFiles = Sets.newHashSet();
        // listFiles returns null when the path is not a readable directory; that case yields an
        // empty set, so nothing is deleted.
        final File[] files = directory.listFiles();

        if (files == null) {
            return filteredLogFiles;
        }

        for (File file : files) {
            final Matcher logFileMatcher = logFilePattern.matcher(file.getName());
            // The regex must match the whole name and hold exactly one group, so a pattern that
            // contains the marker twice gives two groups and matches no file.
            if (logFileMatcher.matches() && logFileMatcher.groupCount() == 1) {
                try {
                    final LogFile logFile = new LogFile(file, logFileMatcher.group(1), format.getFormat());
                    filteredLogFiles.add(logFile);
                } catch (ParseException e) {
                    // continue cleaning up other files
                    LOG.info(LogTypes.CONFIGURATION_ERROR, "Log file timestamp could not be read and the file will be ignored: " + file.getAbsolutePath());
                }
            }
        }
        return filteredLogFiles;
    }

    protected List<LogFile> getLogFilesToDelete(Collection<LogFile> logFiles, int maxSize) {
        // Example: 3 files with maxSize 5 return nothing; 5 files with maxSize 3 are sorted and
        // the first 2, the oldest, are returned.
        if (logFiles.size() <= maxSize) {
            return Collections.emptyList(); // no log files to be deleted
        }

        final List<LogFile> sortedLogFiles = Lists.newArrayList(logFiles);
        // Ascending date order; files with the same date keep the unspecified order in which they
        // came out of the set.
        Collections.sort(sortedLogFiles);

        // keep the newest files and remove the older log files
        // smallest value = older files
        return sortedLogFiles.subList(0, logFiles.size() - maxSize);
    }

    protected Pattern getLogFileRegexPattern(String fileNamePattern, int timestampLength) {
        // Only the marker is replaced, and the rest of the pattern is used as regex as it stands,
        // so with DEFAULT "app-$(timestamp).log" becomes "app-(.{10}).log", where the dot matches
        // any character.
        final String regex = fileNamePattern.replace(TIMESTAMP_MARKER, "(.{" + timestampLength + "})");
        return Pattern.compile(regex);
    }

    protected static final class LogFile implements Comparable<LogFile> {
        private final File file;
        private final long timestamp;

        protected LogFile(File logFile, String timestampString, String timestampFormat) throws ParseException {
            FastDateFormat format = FastDateFormat.getInstance(timestampFormat, Locale.ENGLISH);
            // trimToEmpty turns null into an empty string, which fails to parse; the date is read
            // with an English locale and stored as epoch milliseconds.
            this.timestamp = format.parse(StringUtils.trimToEmpty(timestampString)).getTime();
            this.file = logFile;
        }

        File getFile() {
            return file;
        }

        Long getTimestamp() {
            return timestamp;
        }

        private void delete() {
            // A failed delete produces a warning only if the file still exists, so a file removed
            // in the meantime is not reported.
            final boolean success = getFile().delete();
            if (!success && getFile().exists()) {
                LOG.warn(null, "Could not clean up log file " + getFile().getAbsolutePath());
            }
        }

        /**
         * @see Comparable#compareTo(Object)
         */
        @Override
        public int compareTo(LogFile otherLogFile) {
            // Ordering uses only the timestamp, while equals also compares the file, so two files
            // with the same date compare as 0 but are not equal.
            return this.getTimestamp().compareTo(otherLogFile.getTimestamp());
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, which lets the HashSet in getFiles keep separate
            // files that share a date.
            return com.google.common.base.Objects.hashCode(this.getFile(), this.getTimestamp());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final LogFile other = (LogFile) obj;
            return com.google.common.base.Objects.equal(this.getFile(), other.getFile())
                && com.google.common.base.Objects.equal(this.getTimestamp(), other.getTimestamp());
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                              .add("file", getFile())
                              .add("timestamp", getTimestamp())
                              .toString();
        }
    }
}
