package com.taldezo.iam.admin.application.service.logs;

import com.taldezo.iam.admin.domain.model.logs.LogFileInfo;

import lombok.Builder;

/**
 * Encapsulates all the properties of a log search.
 */
@Builder
public record LogSearchProperties(
        /** The log file to search in */
        LogFileInfo logFile,
        /** Max number of messages returned by search */
        int numberOfMessages,
        /** One or more filter patterns */
        String filterPattern,
        /** Sort the results by a specific property. Default no sort (file order). */
        LogSort sortBy,
        /** The sort direction, ascending (true) or descending (false). */
        boolean sortAscending
) {
}
