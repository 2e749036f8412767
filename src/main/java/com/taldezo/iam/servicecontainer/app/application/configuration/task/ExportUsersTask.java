/*
 * Exports the users listed by the configured user iterator to a CSV file in the export directory.
 * afterConfigActivation must run before executeInternal, since it builds the immutable
 * Configuration snapshot that a run reads. A run fetches all user ids, loads each user's context
 * data through the persister, and hands the list of maps to the CSV renderer. Stop requests are
 * checked before loading and before each user. A stopped run returns without setting progress to
 * 100.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.misc.file.FileName;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.renderer.CsvRenderer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;

@Plugin(
    description =
        "Exports all users that are "
            + "returned by the given UserIterator and writes their data to a CSV file.")
@NoArgsConstructor
public class ExportUsersTask extends AbstractTask implements TaskConfig {
  private static final ELogger LOG = ELoggerFactory.getLogger(ExportUsersTask.class);

  /**
   * Minute precision gives 12 digits, so two runs started in the same minute resolve to the same
   * file name, and Files.newOutputStream with default options truncates the existing file.
   */
  private static final FastDateFormat TIMESTAMP_FORMAT =
      FastDateFormat.getInstance("yyyyMMddHHmm"); // $NON-NLS-1$

  /** User persister plugin used to read the necessary user account data. */
  @PluginProperty(
      description = "User persister plugin used to read the necessary user account data.",
      optional = false)
  private UserPersister userPersister;

  /** The user iterator returns the users that need to be exported. */
  @PluginProperty(
      description = "The user iterator returns the users that " + "need to be exported.",
      optional = false)
  private UserIterator userIterator;

  /** The CSV renderer is used to write the CSV output. */
  @PluginProperty(
      displayName = "CSV Renderer",
      description = "The CSV renderer is used to write the CSV output.",
      optional = false)
  private CsvRenderer csvRenderer;

  /** Directory where the export files should be stored. */
  @FileProperty(
      description = "Directory where the export files should be stored.",
      optional = false,
      assureExistence = true,
      exampleValues = "csv-exports/")
  private File exportDirectory;

  /**
   * Snapshot of the properties, null until afterConfigActivation runs; it is read and replaced
   * only through synchronized methods on this instance.
   */
  private Configuration configuration;

  /** create a new export user task. */
  @Builder
  public ExportUsersTask(
      UserPersister userPersister,
      UserIterator userIterator,
      CsvRenderer csvRenderer,
      File exportDirectory) {
    this.userPersister = userPersister;
    this.userIterator = userIterator;
    this.csvRenderer = csvRenderer;
    this.exportDirectory = exportDirectory;
  }

  /**
   * Synchronized like afterConfigActivation, so a run sees the fully built snapshot reference.
   */
  synchronized Configuration getConfiguration() {
    return configuration;
  }

  /**
   * Rebuilds the file path from config and startTime; the same inputs always give the same path,
   * which writeToCsv relies on to find the file again for deletion.
   */
  OutputStream createCsvOutputStream(Configuration config, Date startTime) throws IOException {
    File f = createCsvFile(config, startTime);
    return Files.newOutputStream(f.toPath());
  }

  @Override
  protected void executeInternal() {
    Configuration currentConfig = getConfiguration();
    if (currentConfig == null) {
      throw new IllegalStateException("the configuration is not initialized");
    }

    // after the configuration is read
    Date startTime = new Date();

    // A null result means the iterator threw; both branches are then skipped and progress is still
    // set to 100.
    List<String> uids = getUserIds(currentConfig);

    if (uids != null) {
      if (uids.isEmpty()) {
        LOG.info(getLogType(), "there are no users to export - no CSV file generated");
      } else {
        if (checkShouldStop()) {
          LOG.info(getLogType(), "Task is aborted because of a please-stop request.");
          return;
        }

        // A null result signals a stop request during loading, distinct from an empty list when
        // every user failed to load.
        List<Map<String, Object>> users = loadUsers(uids, currentConfig.getUserPersister());
        if (users == null) {
          LOG.info(getLogType(), "Task is aborted because of a please-stop request.");
          return;
        }
        writeToCsv(users, currentConfig, startTime);
      }
    }

    // Also reached after a failed CSV write, because writeToCsv logs the IOException instead of
    // rethrowing it.
    setProgressPercentage(100);
  }

  /**
   * Turns a PersisterException into null so that executeInternal can tell failure apart from an
   * empty id list.
   */
  private List<String> getUserIds(Configuration currentConfig) {
    List<String> uids;
    try {
      uids = currentConfig.getUserIterator().getAllUserIds();
    } catch (PersisterException e) {
      LOG.error(getLogType(), "Error getting all user ids. Aborting batch job.");
      uids = null;
    }
    return uids;
  }

  /**
   * A uid whose lookup throws PersisterException is logged and skipped, so the result can be
   * shorter than uidList; a stop request discards all rows loaded so far by returning null.
   */
  private List<Map<String, Object>> loadUsers(List<String> uidList, UserPersister persister) {
    List<Map<String, Object>> allUsers = new ArrayList<>();

    for (String uid : uidList) {
      if (checkShouldStop()) {
        return null;
      }

      AuthUserBean user;

      try {
        // The cast requires the persister to return an AuthUserBean; each context data map becomes
        // one entry in the list given to the renderer.
        user = (AuthUserBean) persister.getPersistentUserByName(uid);
        allUsers.add(user.getContextData());
      } catch (PersisterException e) {
        LOG.error(getLogType(), "error fetching user with uid='" + uid + "', skipping user.", e);
      }
    }

    return allUsers;
  }

  private void writeToCsv(
      List<Map<String, Object>> users, Configuration config, Date startTime) {

    // try-with-resources closes the stream before the catch block runs, so the delete below acts
    // on a closed file.
    try (OutputStream out = createCsvOutputStream(config, startTime)) {
      CsvRenderer renderer = config.getCsvRenderer();
      renderer.renderToStream(null, users, out);
    } catch (IOException e) {
      LOG.error(getLogType(), "error while writing to CSV file", e);
      // Same config and startTime give the same path as the stream; if the failure came before the
      // file existed, delete returns false and the warning is logged.
      File file = createCsvFile(config, startTime);
      if (!file.delete()) {
        LOG.error(
            getLogType(), "CSV file '" + file.getAbsolutePath() + "' may be corrupt, but could not be deleted");
      }
    }
  }

  private File createCsvFile(Configuration config, Date startTime) {
    FileName filename = createCsvFileName(startTime);
    return new File(config.getExportDirectory(), filename.value());
  }

  private FileName createCsvFileName(Date startTime) {
    return FileName.builder()
        .prefix("ExportUsers")
        .delimiterAfterPrefix(true)
        .element(TIMESTAMP_FORMAT.format(startTime))
        .suffix(".csv") // $NON-NLS-1$
        .build();
  }

  /**
   * Later property changes reach a run only after this builds a new snapshot.
   */
  @AfterConfigActivation
  synchronized void afterConfigActivation() {
    configuration =
        new Configuration(userPersister, userIterator, csvRenderer, exportDirectory);
  }

  // always return this, the class offers all the behavior
  @Override
  public Task getLogic() {
    return this;
  }

  /**
   * Immutable holder with final fields, so one run keeps a consistent set of collaborators even if
   * configuration is reactivated meanwhile.
   */
  static final class Configuration {
    private final UserPersister userPersister;
    private final UserIterator userIterator;
    private final CsvRenderer csvRenderer;
    private final File exportDirectory;

    Configuration(UserPersister userPersister, UserIterator userIterator, CsvRenderer csvRenderer,
        File exportDirectory) {
      this.userPersister = userPersister;
      this.userIterator = userIterator;
      this.csvRenderer = csvRenderer;
      this.exportDirectory = exportDirectory;
    }

    public UserPersister getUserPersister() {
      return userPersister;
    }

    public UserIterator getUserIterator() {
      return userIterator;
    }

    public CsvRenderer getCsvRenderer() {
      return csvRenderer;
    }

    public File getExportDirectory() {
      return exportDirectory;
    }
  }

}
