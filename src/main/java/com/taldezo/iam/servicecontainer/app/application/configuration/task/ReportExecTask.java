/*
 * Runs a configured OS command once for each matching file in a directory and decides, file by
 * file, whether the run succeeded. afterConfigActivation must run first: it copies the plugin
 * properties into a ConfigBean, parses the return codes and builds the file name filter, and
 * executeInternal refuses to run without that bean. executeInternal lists the matching entries and
 * hands each regular file to processReportFile. That method builds the argument array, starts the
 * process, drains its output, and judges success first by return code and then by output patterns.
 * On success, processSuccess optionally deletes the file; failures are logged and the loop moves
 * on.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

@Plugin(description = "This task plug-in iterates over the files in a directory (e.g. rendered reports) and executes an OS command (e.g. print command) with the file."
		+ "<p>The task can for example be used to send PDFs to a printer.</p>"
)
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@NoArgsConstructor
public class ReportExecTask extends AbstractTask implements TaskConfig {

	private static final ELogger LOG = ELoggerFactory.getLogger(ReportExecTask.class);

	/**
	 * Placeholders substituted into the command. String.replace works on literal text, not regex,
	 * and replaces every occurrence.
	 */
	private static final String DIRECTORY_REFERENCE			= "${DIR}";
	private static final String ABSOLUTE_DIRECTORY_REFERENCE = "${ABSOLUTE_DIR}";
	private static final String FILE_REFERENCE = "${FILE}";

	@FileProperty(
			description = "Denotes the directory containing the files to be processed."
					+ "<p>This may be either an absolute path or relative to the current directory of the running VM.</p>"
					+ "<p>The directory must be writable (if files are deleted after processing).</p>",
			assureExistence = true,
			optional = false,
			isDirectory = true,
			exampleValues = { "c:/pdfs", "/opt/ergon/airlock/pdfs", "instances/default/pdfs" }
	)
	private File directory;

	@StringProperty(
			description = "Specifies the command to be executed."
					+ "<p>The command may contain the following variables: "
					+ "<ul>"
					+ " <li>\"" + FILE_REFERENCE + "\" is substituted by the file name (no path) being processed.</li>"
					+ " <li>"
					+ "\t\"" + DIRECTORY_REFERENCE + "\" is substituted by the file path of the directory the file is in (relative to the JVMs current directory). "
					+ "\tThis corresponds to the path of the directory specified by configuration property \"directory\". "
					+ "</li>"
					+ " <li>"
					+ "\t\"" + ABSOLUTE_DIRECTORY_REFERENCE + "\" is substituted by the absolute file path of the directory the file is in. "
					+ "\tThis corresponds to the path of the directory specified by configuration property \"directory\". "
					+ "</li>"
					+ "</ul>"
					+ "The variable names are case-sensitive. The curly braces are mandatory. Each variable may be used more than once."
					+ "<br/>The command is executed in the directory denoted by the configuration property \"directory\".</p>",
			optional = false,
			exampleValues = { "lp -d myprinter ${FILE}", "cp ${FILE} ${DIR}/../otherdir/", "cp ${FILE} ${ABSOLUTE_DIR}/../otherdir/" }
	)
	private String command;

	@StringProperty(
			description = "A file in the configured directory is only processed if its name matches this suffix. "
					+ "<br/>The suffix is NOT case-sensitive.",
			optional = true,
			exampleValues = { ".pdf", ".txt" }
	)
	private String filenameSuffix;

	@StringProperty(
			description = "A file in the configured directory is only processed if its name matches this prefix."
					+ "<br/>The prefix matched against the filename only, i.e. without the path to the folder it is in."
					+ "<br/>The prefix is NOT case-sensitive.",
			optional = true,
			exampleValues = { "pwd-letter-", "matrix-" }
	)
	private String filenamePrefix;

	@BooleanProperty(
			description = "If set to true (the default), the processed files are deleted after executing "
					+ "the OS command successfully."
					+ "<p><b>Note:</b> Not deleting the file usually means that it gets executed again and again. "
					+ "Setting this property to \"false\" makes sense if the OS-command removes the file from the directory.</p>",
			optional = true,
			defaultValue = "true"
	)
	private boolean deleteProcessedFiles;

	/**
	 * Kept as strings here and parsed into integers for ConfigBean during activation.
	 */
	@StringListProperty(
			description = "Defines what return code(s) of the OS command should be interpreted as success. "
					+ "<p>Multiple return codes may be specified as comma-separted list.</p>"
					+ "<p>If more than one return code is specified, they are all compared to the result code.</p>"
					+ "<p>If the return code from the OS command does not match any of the specified return codes, it is considered to be a failure.</p>"
					+ "<p>The elements must be integers.</p>",
			optional = true,
			minElements = 1,
			exampleElements = { "0", "3", "6" },
			defaultValue = "0"
	)
	private List<String> successReturnCodes;

	@RegexListProperty(
			description = "Regular expression pattern compared against the standard output and the standard error of the OS command to detect successful execution. "
					+ "<br/>The pattern is compared against the whole output, i.e. including line breaks. "
					+ "The \".\" also matches line breaks (\"DOTALL\" is enabled)."
					+ "<p>If defined, this check is done after the result code has been checked (see property \"success-return-code\".</p>"
					+ "<p>Multiple patterns may be defined using the group/selector notation.</p>"
					+ "<p>If the output from the OS command does not match any of the patterns, it is considered to be a failure.</p>",
			optional = true,
			exampleElements = ".*request id is.*",
			useDotAll = true
	)
	private List<Pattern> outputPattern;

	/**
	 * Built by afterConfigActivation and null until then. Reconfiguration replaces the whole
	 * object, so a running execution keeps the copy it took.
	 */
	private ConfigBean config;

	/**
	 * Sets only the raw properties and leaves config null, so afterConfigActivation must be called
	 * before executeInternal. A builder that never sets deleteProcessedFiles passes false here,
	 * unlike the property default of true.
	 */
	@Builder
	public ReportExecTask(File directory, String command, String filenameSuffix,
			String filenamePrefix, boolean deleteProcessedFiles,
			List<String> successReturnCodes, List<Pattern> outputPattern) {
		this.directory = directory;
		this.command = command;
		this.filenameSuffix = filenameSuffix;
		this.filenamePrefix = filenamePrefix;
		this.deleteProcessedFiles = deleteProcessedFiles;
		this.successReturnCodes = successReturnCodes;
		this.outputPattern = outputPattern;
	}

	public void executeInternal() {
		if (config == null) {
			throw new IllegalStateException("Configuration not Initialized.");
		}
		// Reading the field once keeps the whole run on one configuration, even if
		// afterConfigActivation replaces it in the meantime.
		ConfigBean currentConfig = config;
		LOG.info(getLogType(), "Report exec task starts.");
		// Lists through the directory field rather than the snapshot. The filter only looks at
		// names, so subdirectories whose names match are listed too and are skipped below.
		File[] reportFiles = directory.listFiles(currentConfig.filenameFilter);
		// listFiles returns null when the directory cannot be read or is not a directory. An empty
		// array instead means nothing matched.
		if (reportFiles == null) {
			LOG.warn(getLogType(), "Report exec task found no files to process because directory \""
					+ directory.getAbsoluteFile() + "\" could not be read.");
		} else {
			LOG.info(getLogType(), "Report exec task found " + reportFiles.length + " file(s) to process.");

			// totalFiles counts every listed entry, including directories, so the progress value
			// can stay below 100 until the final update.
			int totalFiles = reportFiles.length;
			int processedFiles = 0;
			for (File reportFile : reportFiles) {
				// The stop check runs before every entry. Returning here skips the final 100%
				// progress update.
				if (checkShouldStop()) {
					LOG.info(getLogType(), "Task ends incomplete, because of a please-stop request. "
							+ "progress = " + getProgressPercentage() + "% (" + processedFiles + " of " + totalFiles + " files completed.)");
					return;
				}

				if (reportFile.isFile()) {
					try {
						processReportFile(reportFile, currentConfig);
					} catch (Exception e) {
						LOG.warn(getLogType(), "Error in report exec task while handling file \"" + reportFile.getPath() + "\" (" + e.getMessage() + "). Skipping this file. ", e);
					}
					++processedFiles;
					// Integer division: with 3 files, progress goes 33, 66, 100.
					setProgressPercentage(processedFiles * 100 / totalFiles);
				}
			}
		}
		// Reached after a complete run and also when the directory could not be read.
		setProgressPercentage(100);
	}

	@SuppressFBWarnings(
			value = "COMMAND_INJECTION",
			justification = "Command is defined by configuration; executing such an arbitrary command is the main function of this task"
	)
	private void processReportFile(File f, ConfigBean currentConfig) throws IOException, InterruptedException {
		Objects.requireNonNull(f, "f must not be null");

		// The file can disappear between listing and processing. That case is logged at info level
		// and counts as neither success nor failure.
		if ( ! f.exists()) {
			LOG.info("The file \"" + f.getPath() + "\" can no more be found during report exec task processing. It is ignored. "
					+ "This may be because two such tasks run in parallel.");
			return;
		}

		// This substituted string is used only in log messages; the process itself gets the token
		// array.
		String preparedCommand = makeCommandString(f, currentConfig);
		LOG.debug("Executing command \"" + preparedCommand + "\" for file \"" + f.getPath() + "\"");
		// The configured command is split on whitespace before substitution, so a substituted
		// value containing spaces stays one argument. A null environment inherits the
		// JVM's. The working directory is the configured one, so a bare file name resolves.
		Process proc = Runtime.getRuntime().exec(makeCommandArray(f, currentConfig), null, currentConfig.directory);

		try {
			// Both streams are drained while the command runs, so it cannot block on a full pipe.
			final byte[][] errBytes = { new byte[0] };
			// The error stream is read on its own thread while this thread reads standard output.
			// A one-element array carries the bytes out of the lambda, and it keeps its empty
			// default if reading fails.
			Thread errReader = new Thread(() -> {
				try {
					errBytes[0] = ByteStreams.toByteArray(proc.getErrorStream());
				} catch (IOException e) {
					LOG.debug("Reading STDERR failed: " + e.getMessage());
				}
			});
			errReader.start();
			byte[] outBytes = ByteStreams.toByteArray(proc.getInputStream());
			// Standard output is read until the stream ends, and only then is the exit code
			// awaited.
			int returnStatus = proc.waitFor();
			// Joining makes sure errBytes holds the complete error output before it is decoded.
			errReader.join();
			LOG.debug("Command \"" + preparedCommand + "\" for file \"" + f.getPath()
					+ "\" returned with status code " + returnStatus + ".");

			// Example: with codes [0, 3], a status of 3 counts as success and the output patterns
			// are never consulted.
			if (currentConfig.successReturnCodes.contains(returnStatus)) {
				processSuccess(f, preparedCommand, currentConfig);
				return;
			}

			// Output is examined only when the return code is not a success code.
			String stdout = new String(outBytes, Charset.defaultCharset());
			String stderr = new String(errBytes[0], Charset.defaultCharset());
			LOG.debug("Command \"" + preparedCommand + "\" for file \"" + f.getPath() + "\" wrote to STDOUT: " + stdout);
			LOG.debug("Command \"" + preparedCommand + "\" for file \"" + f.getPath() + "\" wrote to STDERR: " + stderr);
			for (Pattern pattern : currentConfig.successOutputPattern) {
				// matches() requires the whole output to match, which is why patterns are written
				// like .*request id is.*. A match on either stream is enough.
				if (pattern.matcher(stdout).matches() || pattern.matcher(stderr).matches()) {
					processSuccess(f, preparedCommand, currentConfig);
					return;
				}
			}

			// With no patterns configured, the message carries only the status; otherwise it also
			// includes both outputs. On failure the file is left in place.
			LOG.warn(getLogType(), "Processing file \"" + f.getPath() + "\" failed: Command \"" + preparedCommand
					+ "\"  returned with status code " + returnStatus
					+ (currentConfig.successOutputPattern.isEmpty()
						? "."
						: " and the output written to STDOUT and STDERR did not match any of the configured patterns."
							+ "STDOUT output:" + stdout + " STDERR output: " + stderr));
		} finally {
			// Runs on every exit from the try (success, failure or exception) and releases the
			// process.
			proc.destroy();
		}
	}

	private void processSuccess(File f, String currentCommand, ConfigBean currentConfig) {
		LOG.info(getLogType(), "Successfully processed file \"" + f.getPath() + "\" using command \""
						+ currentCommand + "\"");
		// A failed delete is only logged, and the file stays in the directory where a later run
		// can list it again.
		if (currentConfig.deleteProcessedFiles && ! f.delete()) {
			LOG.warn(getLogType(),
					"Unable to delete processed file \"" + f.getPath() + "\"");
		}
	}

	private String[] makeCommandArray(File f, ConfigBean currentConfig) {
		// StringTokenizer splits on spaces, tabs, newlines, carriage returns and form feeds.
		// Quotes are not interpreted, so a quoted argument that contains spaces is still split.
		StringTokenizer st = new StringTokenizer(currentConfig.command);
		String[] args = new String[st.countTokens()];
		for (int i = 0; i < args.length; i++) {
			// Example: command "cp ${FILE} ${DIR}/../otherdir/" with directory pdfs and file "a
			// b.pdf" yields [cp, a b.pdf, pdfs/../otherdir/], and the file name stays one
			// argument.
			args[i] = st.nextToken()
					.replace(FILE_REFERENCE, f.getName())
					.replace(DIRECTORY_REFERENCE, currentConfig.directory.getPath())
					.replace(ABSOLUTE_DIRECTORY_REFERENCE, currentConfig.directory.getAbsolutePath());
		}
		return args;
	}

	/**
	 * Applies the same substitutions to the whole command without tokenizing it, giving one
	 * readable string for the logs.
	 */
	private String makeCommandString(File f, ConfigBean currentConfig) {
		Objects.requireNonNull(f, "the file must not be null");

		return currentConfig.command
				.replace(FILE_REFERENCE, f.getName())
				.replace(DIRECTORY_REFERENCE, currentConfig.directory.getPath())
				.replace(ABSOLUTE_DIRECTORY_REFERENCE, currentConfig.directory.getAbsolutePath());
	}

	/**
	 * Called once the plugin properties are set. Activation fails early if deletion is enabled but
	 * the directory is not writable, rather than warning on every delete later.
	 */
	@AfterConfigActivation
	void afterConfigActivation() throws InitializeException {
		ConfigBean cb = new ConfigBean();
		cb.command = command;
		cb.deleteProcessedFiles = deleteProcessedFiles;
		cb.directory = directory;
		if (cb.deleteProcessedFiles && ! cb.directory.canWrite()) {
			throw new InitializeException(
					"The directory '" + cb.directory.getAbsolutePath()
							+ "' is not writable, so the processed files could not be deleted."
							+ " Change the directory, make it writable, or configure 'deleteProcessedFiles=false'."
			);
		}

		// prefix and suffix are compared ignoring case
		cb.filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// A null prefix or suffix switches that check off. When the suffix is longer than
				// the name, the start offset is negative and regionMatches returns false, so the
				// name is rejected. The filter reads the prefix and suffix fields each time it is
				// called; it does not copy them.
				return (filenamePrefix == null || name.regionMatches(true, 0, filenamePrefix, 0, filenamePrefix.length()))
					&& (filenameSuffix == null || name.regionMatches(true, name.length() - filenameSuffix.length(),
						filenameSuffix, 0, filenameSuffix.length()));
			}
		};
		// A non-integer code throws NumberFormatException here, which aborts activation before
		// config is assigned.
		cb.successReturnCodes = processReturnCodes(successReturnCodes);
		cb.successOutputPattern = outputPattern;

		// Assigned last, so executeInternal never sees a partly filled bean.
		config = cb;
	}

	/**
	 * Converts each string with Integer.valueOf. Order and duplicates are kept, which makes no
	 * difference to the contains check.
	 */
	private List<Integer> processReturnCodes(List<String> codeStrings) {
		List<Integer> successReturnInts = Lists.newArrayList();
		for (String codeString : codeStrings) {
			successReturnInts.add(Integer.valueOf(codeString));
		}
		return successReturnInts;
	}

	/**
	 * The task serves as its own logic object.
	 */
	@Override
	public Task getLogic() {
		return this;
	}

	/**
	 * One consistent set of processing settings, with the return codes already parsed and the name
	 * filter already built. Only afterConfigActivation creates it.
	 */
	private static final class ConfigBean {
		private String command;
		private File directory;
		private boolean deleteProcessedFiles;
		private List<Integer> successReturnCodes;
		private List<Pattern> successOutputPattern;
		private FilenameFilter filenameFilter;
	}

}
