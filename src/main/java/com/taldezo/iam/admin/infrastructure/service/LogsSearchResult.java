package com.taldezo.iam.admin.infrastructure.service;

import com.taldezo.iam.common.domain.model.logs.Log;

import java.util.List;

/**
 * The search result from {@link UserTrailLogsRestResponseService} with the found log lines and a flag if the
 * underlying source has more log lines than were returned.
 */
public record LogsSearchResult(List<Log> logs, boolean hasMoreLogsInSource) {}
