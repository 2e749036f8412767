/*
 * Parses raw user trail log lines by dropping blank lines, handing the rest to the shared
 * LogParser, and mapping each resulting Log to a UserTrailLog through UserTrailLogParserHelper.
 */
package com.taldezo.iam.servicecontainer.app.domain.service.usertraillog;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.logs.Log;
import com.taldezo.iam.common.domain.service.logs.LogParser;
import com.taldezo.iam.common.domain.service.logs.UserTrailLogParserHelper;
import com.taldezo.iam.log.usertrail.UserTrailLog;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import java.util.List;

/**
 * {@link UserTrailLogParser} implementation.
 */
@AllArgsConstructor(access = AccessLevel.PUBLIC, onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public final class UserTrailLogParserService implements UserTrailLogParser {

    private final LogParser logParser;

    @Override
    public List<UserTrailLog> parse(List<String> unparsedLines) {
        // Filtering runs before the try block, so a null list or null line fails with its own
        // exception instead of a FailureException.
        List<String> filteredLines = filterOutBlankLines(unparsedLines);
        try {
            List<Log> logs = logParser.parse(filteredLines);
            return mapLogsToUserTrailLogs(logs);
        } catch (RuntimeException e) {
            throw new FailureException("Error while parsing user trail log line: %s".formatted(e.getMessage()));
        }
    }

    // Empty and whitespace-only lines are removed, so ["a", " ", ""] becomes ["a"].
    private static List<String> filterOutBlankLines(List<String> unparsedLines) {
        return unparsedLines.stream().filter(line -> !line.isBlank()).toList();
    }

    private static List<UserTrailLog> mapLogsToUserTrailLogs(List<Log> logs) {
        return logs.stream()
                .map(UserTrailLogParserHelper::mapToUserTrailLog)
                .toList();
    }
}
