/*
 * Walks every user id from the configured credential iterator and, for each credential whose order
 * flag is set, renders a report, stores it as a file and saves the credential back. The task must
 * be initialized from a config bean before it runs, since the directories and the delivery gap are
 * copied into fields. A new credential is skipped when any other credential of the user was
 * delivered within that gap. The file is written into the working directory if one is set and is
 * then moved to the output directory. Subclasses supply the config bean, extra template values and
 * a per-user trail log.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.misc.file.FileName;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.renderer.util.TokenOrderInfoUtils;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * A shared abstract class for tasks that render report documents.
 */
public abstract class AbstractCredentialReportTask extends AbstractTask implements TaskConfig {

	/**
	 * Turns the configured gap in whole days into milliseconds; for example, 7 days gives
	 * 604800000.
	 */
	private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
	/**
	 * Used only for the "DateString" template value, which holds the date the report is rendered,
	 * not the run's start time.
	 */
	private static final FastDateFormat LETTER_DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy");
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss");
	private static final ELogger LOG = ELoggerFactory.getLogger(AbstractCredentialReportTask.class);
	private static final String FILE_NAME_ELEMENT_DELIMITER = "-";

	/**
	 * Set by initialize; until then it is null, and renderReport then writes no file, though the
	 * report is still rendered and the trail log is still written.
	 */
	private File outputDirectory;
	private File workingDirectory;

	/**
	 * Stays 0 until initialize runs, and 0 turns off the delivery gap check in handleUid.
	 */
	private long deliverySecurityGapMillis;

	/**
	 * getDeliverySecurityGap must not be null, since intValue is called on it. The int is
	 * multiplied by a long, so the product does not overflow int. A suffix without a leading dot
	 * gets one written back into the bean, so "pdf" becomes ".pdf".
	 */
	protected void initialize(final CredentialReportTaskConfigBean configBean) {
		deliverySecurityGapMillis = configBean.getDeliverySecurityGap().intValue() * MILLIS_PER_DAY;
		outputDirectory = configBean.getOutputDirectory();
		workingDirectory = configBean.getWorkingDirectory();
		if (!Strings.isNullOrEmpty(configBean.getFileNameSuffix()) && !configBean.getFileNameSuffix().startsWith(".")) {
			configBean.setFileNameSuffix("." + configBean.getFileNameSuffix());
		}
	}

	/**
	 * Creates the configuration bean of this task.
	 * @return a <code>CredentialReportTaskConfigBean</code> instance with the values provided by sub classes.
	 */
	protected abstract CredentialReportTaskConfigBean initializeConfigBean();

	/**
	 * A failure to list the ids ends the whole run with a RuntimeException. A PersisterException
	 * for one user is only logged, and the loop goes on.
	 */
	@Override
	public void executeInternal() throws RuntimeException {
		final List<String> uids;
		try {
			LOG.debug("Getting all user ids for generic report task");
			uids = getConfigBean().getCredentialIterator().getAllUserIds();
		} catch (final PersisterException e) {
			LOG.error(getLogType(), "Error getting all user ids. Aborting batch job.");
			throw new RuntimeException("Error getting all user ids. Aborting batch job.", e);
		}
		// Taken once, so every user in the run shares the same generation date, delivery date,
		// file name time and gap reference.
		final long startTime = System.currentTimeMillis();
		final int numOfUsers = uids.size();
		int numOfHandled = 0;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Found " + numOfUsers + " user ids for generic report task");
		}
		for (final String uid : uids) {
			// A stop request returns at once and leaves progress at the last value reached,
			// without setting 100.
			if (checkShouldStop()) {
				LOG.info(getLogType(), "Task ends incomplete, because of a please-stop request. Progress = " + getProgressPercentage() + "% ("
					+ numOfHandled + " of " + numOfUsers + " users completed).");
				return;
			}
			try {
				handleUid(uid, startTime);
			} catch (final PersisterException e) {
				LOG.warn(getLogType(), "Error in generic report task while handling uid \"" + uid + "\" (" + e.getMessage()
					+ "). Skipping this user. ", e);
			}

			numOfHandled++;
			// Integer division truncates; for 3 users, handling the first sets 33. An empty list
			// never enters the loop, so there is no division by zero.
			setProgressPercentage(numOfHandled * 100 / numOfUsers);
		}

		setProgressPercentage(100);
	}

	/**
	 * now is the run's start time, not the current clock. Rendering and file errors are logged and
	 * end the handling of this user; persister errors are passed to the caller.
	 */
	private void handleUid(final String uid, long now) throws PersisterException {
		try {
			assert uid != null;
			final CredentialBean credentialBean;
			try {
				credentialBean = getConfigBean().getCredentialPersister().getPersistentCredentialByUsername(uid);
			} catch (final NotFoundException e) {
				LOG.warn(getLogType(), "The credential record for user with uid \"" + uid
					+ "\" could not be found in the batch job. It might have been deleted during batch job. Skipping this credential.");
				return;
			}

			boolean generateNewCredential = false;

			if (credentialBean.getOrderCredentialFlag()) {
				AuditLogger.log(AbstractCredentialReportTask.class, getLogType(),
					"Planning to generate or assign new token for user with uid \"" + uid + "\" because order-new-credential-flag is set");
				generateNewCredential = true;
			}

			if (generateNewCredential) {
				final Date[] otherCredentialsDeliveryDates = credentialBean.getOtherCredentialsDeliveryDates();
				if (deliverySecurityGapMillis > 0 && otherCredentialsDeliveryDates != null) {
					for (Date otherDate : otherCredentialsDeliveryDates) {
						// The other delivery counts as too close while its date plus the gap is
						// still after now. With a 7-day gap, a delivery 3 days before the run
						// blocks the new credential, while one 10 days before does not. The first
						// match is enough, hence the break.
						if (otherDate.getTime() + deliverySecurityGapMillis > now) {
							AuditLogger.log(AbstractCredentialReportTask.class, getLogType(),
								"Not generating or assigning new credential for user with uid  \"" + uid
									+ "\" because the delivery date of some other credential (" + DATE_FORMAT.format(otherDate) + ") is too close (Delivery Security Gap)");
							generateNewCredential = false;
							break;
						}
					}
				}
			}

			if (generateNewCredential) {
				// The bean is changed before rendering, but it is saved only after renderReport
				// returns. So a rendering or IO exception skips makeCredentialPersistent, and this
				// method does not store these changes.
				credentialBean.resetCredentialOrder();
				credentialBean.getInitializedCurrent().setGenerationDate(new Date(now));
				credentialBean.getInitializedCurrent().setDeliveryDate(new Date(now));

				renderReport(uid, credentialBean, now);
				getConfigBean().getCredentialPersister().makeCredentialPersistent(uid, credentialBean);
			}
		} catch (final ReportRendererException e) {
			LOG.warn(getLogType(), "Error rendering report for uid \"" + uid + "\". Report not rendered.", e);
		} catch (final IOException e) {
			LOG.warn(getLogType(), "Error storing rendered report for uid \"" + uid + "\". Report not rendered.", e);
		}
	}

	/**
	 * Old reports are deleted before the new one is written. When the file goes through the
	 * working directory, it is complete before it is moved to the output directory.
	 */
	private void renderReport(final String uid, final CredentialBean cb, long generationDate) throws ReportRendererException, IOException {
		final File outDir = outputDirectory;
		FileName filename = null;
		File outFile = null;
		if (outDir != null) {
			// getDeleteOldReports is unboxed here, so it must be set whenever an output directory
			// is configured.
			if (getConfigBean().getDeleteOldReports()) {
				deleteOldReports(uid, outDir, fileNameSuffix());
			}
			// The name is built from the prefix, the uid, the generation millis as a string, "-"
			// as the delimiter, and the suffix.
			filename = createFileName(getConfigBean().getFileNamePrefix(), uid, generationDate);
			File targetDir = workingDirectory == null ? outputDirectory : workingDirectory;
			outFile = new File(targetDir, filename.value());
			// An existing file is never overwritten; the IOException is caught and logged in
			// handleUid, and the credential is then not saved.
			if (outFile.exists()) {
				throw new IOException(
					"File \"" + filename + "\" already exists in directory \"" + targetDir.getAbsolutePath() + "\" when storing rendered generic report.");
			}
		}

		final Map<String, Object> map = createAndFillMap(uid, cb);

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final String language = getLanguage(cb);
		// The report is rendered fully into memory first, so nothing is written to disk if
		// rendering fails.
		getConfigBean().getReportRenderer().renderReport(language, map, bos);

		// An empty rendering produces no file, and no move is tried.
		if (outDir != null && bos.size() > 0) {
			try (final OutputStream out = Files.newOutputStream(outFile.toPath())) {
				bos.writeTo(out);
				out.flush();
			}
			if (workingDirectory != null) {
				File targetFile = new File(outputDirectory, filename.value());
				// Files.move without options also fails when the target exists; the check before
				// it gives a clearer message.
				if (targetFile.exists()) {
					throw new IOException("Cannot move generated file \"" + filename + "\" from working directory (" + workingDirectory.getAbsolutePath()
						+ ") to output directory (" + outputDirectory + ") " + "because it already exists in the output directory.");
				}
				try {
					Files.move(outFile.toPath(), targetFile.toPath());
				} catch (IOException e) {
					throw new IOException("Moving of generated file \"" + filename + "\" from working directory (" + workingDirectory.getAbsolutePath() + ") to output directory ("
						+ outputDirectory + ") failed.");
				}
			}
		}
		// Reached whether or not a file was written.
		logUserTrailLog(uid);
	}

	private FileName.FileNameBuilder fileNameBuilder(String prefix, String uid) {
		return FileName.builder().delimiter(FILE_NAME_ELEMENT_DELIMITER).prefix(prefix).element(uid);
	}

	private FileName createFileName(String prefix, String uid, long generationDate) {
		return fileNameBuilder(prefix, uid).element(String.valueOf(generationDate)).suffix(fileNameSuffix()).build();
	}

	/**
	 * A configured suffix takes priority, and the renderer's own suffix is used only when the
	 * configured one is null or empty. prependIfMissing makes sure the result starts with a dot.
	 */
	private String fileNameSuffix() {
		if (Strings.isNullOrEmpty(getConfigBean().getFileNameSuffix())) {
			return getConfigBean().getReportRenderer().fileNameSuffix();
		}
		return org.apache.commons.lang3.Strings.CS.prependIfMissing(getConfigBean().getFileNameSuffix(), ".");
	}

	/**
	 * Only files directly in the output directory are matched, and a file is deleted only if its
	 * name matches the exact prefix and uid, then one or more digits, then the suffix. A failed
	 * delete is logged and does not stop the render.
	 */
	private void deleteOldReports(final String uid, final File outDir, final String fileNameSuffix) {
		if (outputDirectory == null) {
			return;
		}
		final File[] oldLists = outputDirectory
			.listFiles((dir, name) -> {
                         // The trailing delimiter after the uid and nothing but the digits of the
                         // generation time up to the suffix keep one user's deletion from matching
                         // files of a user whose uid merely starts with the same text.
                         final FileName fileNamePrefix = fileNameBuilder(getConfigBean().getFileNamePrefix(), uid).build().append(FILE_NAME_ELEMENT_DELIMITER);
                         return dir.equals(outDir)
                                && name.matches(Pattern.quote(fileNamePrefix.value()) + "\\d+" + Pattern.quote(fileNameSuffix));
                     });
		// listFiles returns null if the directory cannot be listed, and then nothing is deleted.
		if (oldLists != null) {
			for (File oldList : oldLists) {
				AuditLogger.log(AbstractCredentialReportTask.class, getLogType(),
					"Deleting old rendered reports because generated new one for this user. UID = \"" + uid + "\", file = \"" + oldList.getAbsolutePath() + "\"");
				if (!oldList.delete()) {
					LOG.warn(getLogType(),
						"Cannot delete old generic report. UID = \"" + uid + "\", file = \"" + oldList.getAbsolutePath()
							+ "\".");
				}
			}
		}
	}

	/**
	 * @param cb a credential struct
	 * @return a language to be used for rendering, which is usually a value of a credential context data variable (in <code>CredentialBean.contextDataContainer</code>), and whose name is set in <code>languageAttributeName</code> configuration.
	 */
	private String getLanguage(CredentialBean cb) {
		final String language;
		final Object value;
		// The result is null when no attribute name is configured or the credential has no value
		// for it, and null is passed on to the renderer as the language.
		if (getConfigBean().getLanguageAttributeName() == null) {
			language = null;
		} else {
			value = cb.getValueFromContextData(getConfigBean().getLanguageAttributeName());
			language = value == null ? null : value.toString();
		}
		return language;
	}

	/**
	 * Creates a map & fills it from the context data map, the uid, and the credential's order data
	 *
	 * @param uid a uid
	 * @param cb  a credential struct
	 * @return a new map created and filled from the parameters
	 */
	private Map<String, Object> createAndFillMap(final String uid, final CredentialBean cb) throws ReportRendererException, IOException {
		// Copying into a new HashMap keeps the puts below out of the credential's own container. A
		// context entry named "DateString" or "username" is overwritten here.
		final Map<String, Object> map = new HashMap<>(cb.getContextDataContainer());
		map.put("DateString", LETTER_DATE_FORMAT.format(new Date()));
		map.put("username", uid);
		TokenOrderInfoUtils.addOrderInfo(map, cb.getCredentialOrderUser(), cb.getCredentialOrderDate());
		// Called last, so a subclass sees all the values above and can replace any of them.
		fillAdditionalMapParameters(uid, cb, map);
		return map;
	}

	/**
	 * A method that should be implemented by the classes that instantiates this class, so that it could pass to it
	 * the specific parameters of its own report type
	 *
	 * @param uid a uid
	 * @param cb  a credential struct
	 * @param map a map that is created and filled with the Context data, and with the username and DateString parameters; this fill the generic map interal variables.
	 */
	protected abstract void fillAdditionalMapParameters(String uid, CredentialBean cb, Map<String, Object> map) throws ReportRendererException, IOException;

	/**
	 * A method that should be implemented by the classes that instantiates this class, so that it could have a convenience logging of reports of its specific type.
	 * @param uid a uid
	 */
	public abstract void logUserTrailLog(String uid);

	/**
	 * @return a <code>CredentialReportTaskConfigBean</code> instance, whose instantiation and all required injected references/setter parameters are implemented by sub classes
	 */
	public abstract CredentialReportTaskConfigBean getConfigBean();

	/**
	 * A plain holder filled by subclasses. The boxed deliverySecurityGap and deleteOldReports are
	 * unboxed by the task, and the suffix may be rewritten by initialize.
	 */
	public static class CredentialReportTaskConfigBean {

		private CredentialPersister credentialPersister;
		private CredentialIterator credentialIterator;
		private ReportRenderer reportRenderer;
		private Integer deliverySecurityGap;
		private String languageAttributeName;
		private File workingDirectory;
		private File outputDirectory;
		private String fileNamePrefix;
		private String fileNameSuffix;
		private Boolean deleteOldReports;
		private String reportTypeShortDesc;

		public CredentialPersister getCredentialPersister() {
			return credentialPersister;
		}

		public void setCredentialPersister(CredentialPersister value) {
			credentialPersister = value;
		}

		public CredentialIterator getCredentialIterator() {
			return credentialIterator;
		}

		public void setCredentialIterator(CredentialIterator value) {
			credentialIterator = value;
		}

		public ReportRenderer getReportRenderer() {
			return reportRenderer;
		}

		public void setReportRenderer(ReportRenderer value) {
			reportRenderer = value;
		}

		public Integer getDeliverySecurityGap() {
			return deliverySecurityGap;
		}

		public void setDeliverySecurityGap(Integer value) {
			deliverySecurityGap = value;
		}

		public String getLanguageAttributeName() {
			return languageAttributeName;
		}

		public void setLanguageAttributeName(String value) {
			languageAttributeName = value;
		}

		public File getWorkingDirectory() {
			return workingDirectory;
		}

		public void setWorkingDirectory(File value) {
			workingDirectory = value;
		}

		public File getOutputDirectory() {
			return outputDirectory;
		}

		public void setOutputDirectory(File value) {
			outputDirectory = value;
		}

		public String getFileNamePrefix() {
			return fileNamePrefix;
		}

		public void setFileNamePrefix(String value) {
			fileNamePrefix = value;
		}

		public String getFileNameSuffix() {
			return fileNameSuffix;
		}

		public void setFileNameSuffix(String value) {
			fileNameSuffix = value;
		}

		public Boolean getDeleteOldReports() {
			return deleteOldReports;
		}

		public void setDeleteOldReports(Boolean value) {
			deleteOldReports = value;
		}

		public String getReportTypeShortDesc() {
			return reportTypeShortDesc;
		}

		public void setReportTypeShortDesc(String reportTypeShortDesc) {
			this.reportTypeShortDesc = reportTypeShortDesc;
		}
	}

    /**
     * The task object itself serves as its own logic.
     */
    @Override
    public Task getLogic() {
        return this;
    }
}
