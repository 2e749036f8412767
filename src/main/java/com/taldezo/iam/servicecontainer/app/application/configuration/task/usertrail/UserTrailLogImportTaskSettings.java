package com.taldezo.iam.servicecontainer.app.application.configuration.task.usertrail;

import com.taldezo.iam.common.domain.model.usertrail.UserTrailLogRepository;
import com.taldezo.iam.servicecontainer.app.domain.service.fileloader.FileService;
import com.taldezo.iam.servicecontainer.app.domain.service.usertraillog.UserTrailLogParserService;

/**
 * Settings for the {@link UserTrailLogImportTaskConfig}.
 *
 * @param repository
 *            repository in which to store the imports
 * @param fileService
 *            service used to get the files to import
 * @param parserService
 *            service used to parse the files
 * @param isDeleteFilesAfterImport
 *            flag for deleting the files after import
 */
public record UserTrailLogImportTaskSettings(
    UserTrailLogRepository repository, FileService fileService, UserTrailLogParserService parserService,
    boolean isDeleteFilesAfterImport) {
}
