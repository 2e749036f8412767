/*
 * Writes the latest usage data to "usage-data.json" inside a "usage" directory of the active
 * instance directory. The directory is created on demand. I/O failures are logged at info level
 * and swallowed, so callers never see an IOException. Both paths are rebuilt from system
 * properties on every call.
 */
package com.taldezo.iam.admin.infrastructure.service.analytics;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.system.property.IamSystemProperties;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AnalyticsPrintingService {

  private static final ELogger LOG = ELoggerFactory.getLogger(AnalyticsPrintingService.class);

  private static final String USAGE_DATA_DIR_NAME = "usage";
  private static final String USAGE_DATA_FILE_NAME = "usage-data.json";

  @Inject
  public AnalyticsPrintingService() {}

  public void printToFile(String usageData) {
    // The write is skipped when the directory is missing and cannot be created.
    if (!createUsageDirectoryIfAbsent(getUsageDataDirectory())) {
      return;
    }
    printToFile(usageData, getUsageDataFile());
  }

  private boolean createUsageDirectoryIfAbsent(Path usageDataDirectory) {
    if (Files.exists(usageDataDirectory)) {
      return true;
    }
    try {
      // createDirectory creates only the last path element. A missing parent, or a directory
      // created concurrently after the exists check, throws an IOException and is reported as a
      // failure.
      Files.createDirectory(usageDataDirectory);
      return true;
    } catch (IOException e) {
      LOG.info(
          EDefaultLogType.GENERIC_LOG_TYPE,
          String.format(
              "Unable to save latest usage data to file because directory %s does not exist and cannot be created.",
              LogUtil.logSafeQuote(usageDataDirectory)));
      return false;
    }
  }

  private void printToFile(String usageData, Path usageDataFile) {
    // newOutputStream without options creates the file or truncates an existing one, so each call
    // replaces the previous contents.
    try (OutputStream out = Files.newOutputStream(usageDataFile)) {
      out.write(usageData.getBytes(StandardCharsets.UTF_8));
      out.flush();
      LOG.debug(
          String.format(
              "Successfully saved latest analytics data to file %s.",
              LogUtil.logSafeQuote(usageDataFile)));
    } catch (IOException e) {
      LOG.info(
          EDefaultLogType.GENERIC_LOG_TYPE,
          String.format(
              "Unable to save latest usage data to file %s. Maybe it is not writeable.",
              LogUtil.logSafeQuote(usageDataFile)));
    }
  }

  private static Path getUsageDataDirectory() {
    // The instance directory is extended as a URI and converted back to a Path.
    return Path.of(
        IamUriBuilder.fromUri(IamSystemProperties.getActiveInstanceDirectory().toUri())
            .path(USAGE_DATA_DIR_NAME)
            .build());
  }

  private static Path getUsageDataFile() {
    return getUsageDataDirectory().resolve(USAGE_DATA_FILE_NAME);
  }
}
