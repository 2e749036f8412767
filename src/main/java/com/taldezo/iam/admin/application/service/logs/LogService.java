package com.taldezo.iam.admin.application.service.logs;

import com.taldezo.iam.admin.domain.model.logs.LogFileInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.logs.Log;
import com.taldezo.iam.common.domain.service.logs.LogParser;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Service used to retrieve and display log messages.
 *
 */
@Builder
@AllArgsConstructor
public final class LogService {
    private static final ELogger LOG = ELoggerFactory.getLogger(LogService.class);

    /**
     * Removes at most one double quote at the start and one at the end of a token.
     */
    private static final Pattern LEADING_AND_TRAILING_QUOTES_PATTERN = Pattern.compile("^\"|\"$");

    private final List<LogFileInfo> logFiles;
    private final LogParser parser;

    /**
     * Find the {@link LogFileInfo} with the specified log file name.
     * @param logFileName key of file.
     * @return file information.
     */
    public Optional<LogFileInfo> findLogFile(@NonNull String logFileName) {
        return logFiles.stream()
                .filter(file -> file.key().equals(logFileName))
                .findFirst();
    }

    /**
     * Search the specified file using the given search parameters.
     * @param searchProperties the search parameters used to retrieve the {@link Log} lines.
     * @return a list of {@link Log} objects based on the search parameters.
     */
    public List<Log> getLogs(LogSearchProperties searchProperties) {
        LOG.debug(String.format("Starting the following log search: %s", LogUtil.logSafeQuote(searchProperties.toString())));
        if (StringUtils.isBlank(searchProperties.logFile().filePath())) {
            throw new IllegalArgumentException("log file name is null or empty");
        }

        // A limit of zero or less returns before any file is opened.
        if (searchProperties.numberOfMessages() <= 0) {
            return Collections.emptyList();
        }

        // Sorting runs after the result is cut to the newest numberOfMessages entries, so it
        // orders only those and not the whole file.
        List<Log> logs = getLogs(searchProperties, searchProperties.logFile(), getFilterPatterns(searchProperties.filterPattern()));
        sortLogs(logs, searchProperties);
        return logs;
    }

    /**
     * Search the specified file using the given search parameters and return the plaintext logs lines that match those parameters.
     *
     * @param searchProperties the search parameters used to search the given log file.
     * @return the plain text log lines.
     */
    public List<String> getRawLogs(LogSearchProperties searchProperties) {
        // Entries whose raw lines are null add nothing; the rest are flattened in result order.
        return getLogs(searchProperties).stream()
                .filter(log -> log.getRawMessageLines() != null)
                .flatMap(log -> log.getRawMessageLines().stream())
                .toList();
    }

    /**
     * Validate search filter patterns.
     * @param search search parameters.
     * @return true if pattern is valid, else false.
     */
    public boolean areValidPatterns(LogSearchProperties search) {
        // Builds the patterns the same way a search does, so true means getLogs will not fail on
        // the filter.
        try {
            getFilterPatterns(search.filterPattern());
        } catch (PatternSyntaxException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the current file, then archives .1, .2 and so on, until enough entries are collected
     * or a numbered file is missing. A gap in the numbering ends the scan.
     */
    private List<Log> getLogs(LogSearchProperties search, LogFileInfo log, List<Pattern> filterPatterns) {
        int fileSuffix = 0;
        int messagesFetched = 0;
        List<Log> result = new ArrayList<>();
        while (messagesFetched < search.numberOfMessages()) {
            String file = filename(log.filePath(), fileSuffix);
            if (hasLogFile(file)) {
                List<String> logLines = getLogLines(file, log.charset(), filterPatterns);
                LOG.debug(String.format("Found %d log lines", logLines.size()));
                List<Log> parsedLines = parser.parse(logLines);
                LOG.debug(String.format("Parsed %d log lines", parsedLines.size()));
                // Each older file is inserted at the front, so the list stays in file order from
                // the oldest archive to the current file.
                result.addAll(0, parsedLines);
                messagesFetched += parsedLines.size();
            } else {
                LOG.debug(String.format("No log file found at %s", file));
                break;
            }
            fileSuffix = fileSuffix + 1;
        }
        // Reversing puts the last line of the current file first. Example: with a limit of 5, a
        // current file e f g and archive .1 a b c d, the result is g f e d c.
        Collections.reverse(result);
        return result.subList(0, Math.min(result.size(), search.numberOfMessages()));
    }

    /**
     * Get all log lines matching the search and filter patterns within the log file
     * specified by the filePath parameter, in the order they appear in the file.
     *
     * @param filePath the log file to read from.
     * @param charset the character set of the log file.
     * @param filterPatterns the list of search and filter patterns.
     * @return a list of matching log line strings.
     */
    private static List<String> getLogLines(String filePath, Charset charset, List<Pattern> filterPatterns) {
        Path file = Path.of(filePath);
        List<String> result = new ArrayList<>();
        // The whole file is scanned, and with no patterns every line is kept. Read errors are
        // rethrown unchecked.
        try (BufferedReader br = Files.newBufferedReader(file, charset)) {
            String line = br.readLine();
            while (line != null) {
                if (matchesAllPatterns(filterPatterns, line)) {
                    result.add(line);
                }
                line = br.readLine();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Error while reading file at: " + filePath, e);
        }
        return result;
    }

    /**
     * Test if the specified string matches all the filter patterns.
     *
     * @param patterns the list of filter patters to apply.
     * @param line     the string against which the matching is performed.
     * @return true if the string matches all the filter patterns, false otherwise.
     */
    private static boolean matchesAllPatterns(List<Pattern> patterns, String line) {
        for (Pattern p: patterns) {
            // find() lets a pattern match anywhere in the line, and a line must match every
            // pattern.
            if (!p.matcher(line).find()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the specified log file exists and can be read.
     *
     * @return true if the specified log file exists and can be read, false if it does not exist.
     */
    private static boolean hasLogFile(String filePath) {
        File file = new File(filePath);
        // A missing file only ends the archive scan, but an existing unreadable one aborts the
        // search.
        if (!file.exists()) {
            return false;
        }
        if (!file.canRead()) {
            throw new IllegalStateException("Cannot read file at: " + filePath);
        }
        return true;
    }

    /**
     * Generates a filename for the log file with the specified suffix.
     *
     * @param path a log file full path.
     * @param index the suffix index, 0 = latest, >0 = archived files, from youngest to oldest.
     * @return the filename to use.
     */
    private static String filename(String path, int index) {
        // Example: "app.log" with index 2 gives "app.log.2".
        if (index == 0) {
            return path;
        }
        return path + "." + index;
    }

    /**
     * Construct a list of regex patterns to search for from the specified log filter string. If the filter string
     * is empty an empty pattern list is returned.
     *
     * @param filterPattern a log filter string.
     * @return a list of regex patterns based on the filter string.
     */
    private static List<Pattern> getFilterPatterns(String filterPattern) {
        if (StringUtils.isNotEmpty(filterPattern)) {
            List<Pattern> patterns = new ArrayList<>();
            // Splits on whitespace but keeps a double-quoted phrase as one token. Example: error
            // "user login" gives the patterns error and user login. Each token is a
            // case-insensitive regex, so a malformed one throws PatternSyntaxException.
            Matcher matcher = Pattern.compile("\"[^\"]+\"|\\S+", Pattern.UNICODE_CHARACTER_CLASS).matcher(filterPattern);
            while (matcher.find()) {
                LOG.debug(String.format("Adding filter pattern: %s", LogUtil.logSafeQuote(filterPattern)));
                patterns.add(Pattern.compile(escapeUserSearch(removeSurroundingQuotes(matcher.group())), Pattern.CASE_INSENSITIVE));
            }
            return patterns;
        }
        return Collections.emptyList();
    }

    private static String escapeUserSearch(String pattern) {
        // A uid: term is matched literally and must be followed by " - ", so uid:bob does not
        // match uid:bobby - .
        if (pattern.startsWith("uid:")) {
            return Pattern.quote(pattern + " - ");
        }
        return pattern;
    }

    private static String removeSurroundingQuotes(String pattern) {
        return LEADING_AND_TRAILING_QUOTES_PATTERN.matcher(pattern).replaceAll("");
    }

    private static void sortLogs(List<Log> logs, LogSearchProperties search){
        // With NONE, the newest-first order from getLogs is kept.
        if (search.sortBy() != LogSort.NONE) {
            logs.sort(new LogComparator(search.sortBy(), search.sortAscending()));
        }
    }
}
