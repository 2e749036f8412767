package com.taldezo.iam.common.domain.service.logs;

import com.taldezo.iam.common.domain.model.logs.Log;

import java.util.List;

/**
 * Parses a sequence of unparsed log lines into {@link Log log lines}.
 */
public interface LogParser {

    /**
     * Several input lines may be merged into one returned entry.
     */
    List<Log> parse(List<String> logLines);
}
