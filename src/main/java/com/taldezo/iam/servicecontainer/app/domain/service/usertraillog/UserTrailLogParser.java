package com.taldezo.iam.servicecontainer.app.domain.service.usertraillog;

import com.taldezo.iam.log.usertrail.UserTrailLog;

import java.util.List;

/**
 * Turns raw user trail log lines into parsed UserTrailLog entries.
 */
public interface UserTrailLogParser {
    /**
     * Parses user trail log lines.
     *
     * @param unparsedLines user trail log lines
     * @return parsed user trail log entries
     */
    List<UserTrailLog> parse(List<String> unparsedLines);
}
