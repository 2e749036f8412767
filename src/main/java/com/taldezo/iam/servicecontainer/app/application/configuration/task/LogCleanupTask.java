/*
 * Trims the log files in one directory. For each configured file-name pattern it builds a
 * LogFileLimiter from the directory, the pattern, the timestamp format and the keep count, then
 * asks it to delete the oldest matching files. A static validator runs at configuration time and
 * rejects any pattern that lacks the timestamp marker, so executeInternal only ever sees marked
 * patterns. A failure on one pattern is logged as a warning and the loop moves on to the next
 * pattern. getLogic returns the instance itself, so the configuration object is also the executed
 * task.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.core.misc.logging.LogFileLimiter;
import com.taldezo.iam.core.misc.logging.TimestampFormat;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.List;

@Plugin(
		description = "<p>Deletes the oldest log files periodically so that only a configurable number of log files are "
				+ "kept. This can be used to limit log file growth.</p>\n"
				+ "<p>Log file timestamps are extracted from the log file names in order to determine which ones to "
				+ "delete.</p>"
)

@DeprecatedPlugin(
		description = "<p>This service task is deprecated, as it has been superseded by the more flexible Log4J rollover "
				+ "configuration.</p>\n" +
				"<p>Consider updating your custom Log4J config with a &lt;TimeBasedTriggeringPolicy&gt;, in combination "
				+ "with either a\n" +
				"&lt;DefaultRolloverStrategy&gt; or a &lt;DirectWriteRolloverStrategy&gt; to perform the automatic log "
				+ "file cleanup.</p>\n" +
				"<p>Note that all IAM log files are set up to use Log4J and Tomcat Webserver rollover strategies by "
				+ "default.</p>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogCleanupTask extends AbstractTask implements TaskConfig {

	private static final ELogger LOG = ELoggerFactory.getLogger(LogCleanupTask.class);

	/**
	 * The same count is passed to every per-pattern limiter, so the limit applies to each pattern
	 * separately. With 30 and the four default patterns, up to 120 files can remain in the
	 * directory. The minValue of 1 rejects zero and negative counts at configuration time.
	 */
	@IntegerProperty(
			description = "<p>The number of log files to keep.</p>\n<p>If there are more log files, the oldest ones "
					+ "will be deleted, such that only the configured number of log files remain.</p>",
			exampleValues = { 30, 60, 90 },
			minValue = 1,
			optional = false
	)
	private Integer numberOfLogFilesToKeep;

	/**
	 * Shared by all patterns. Each pattern is matched only against files in this one directory.
	 */
	@FileProperty(
			description = "The directory in which the log files are stored.",
			isDirectory = true,
			assureExistence = true,
			assureReadable = true,
			optional = false,
			exampleValues = "instances/XYZ/logs"
	)
	private File logDirectory;

	/**
	 * When the list is left unset, the four defaults apply. Each entry becomes its own limiter
	 * run, and each must contain $(timestamp), which validateConfiguration enforces.
	 */
	@StringListProperty(
			description = "<p>Log file path pattern to determine which logs to clean up.</p>\n<p>The oldest log files "
					+ "that match an expression will be deleted so that for every entry only the configured\n"
					+ "number of log files remain. Use <code>$(timestamp)</code> to mark the location of the log file "
					+ "timestamps.</p>\n"
					+ "<p>Files that don't match any pattern will be completely ignored by this task.</p>",
			optional = true,
			defaultValue = {
					"loginapp.log.$(timestamp)",
					"adminapp.log.$(timestamp)",
					"servicecontainerapp.log.$(timestamp)",
					"medusa-audit.log.$(timestamp)" },
			exampleElements = "mylogfile.log.$(timestamp)"
	)
	private List<String> logFileNamePatterns;

	/**
	 * Tells each limiter how to read the text found at the $(timestamp) position, and that reading
	 * decides which files count as oldest.
	 */
	@EnumProperty(
			description = "<p>The format of the timestamp in the log file names.</p>\n<p>Timestamps are marked by "
					+ "$(timestamp) and are use to determine the oldest log files, which are deleted first.</p>\n<ul>\n"
					+ "<li><code>yyyy</code> stands for the year.</li>\n"
					+ "<li><code>MM</code> stands for the month.</li>\n"
					+ "<li><code>dd</code> stands for the day.</li>\n"
					+ "</ul>",
			defaultValue = "DEFAULT",
			optional = true
	)
	private TimestampFormat timestampFormat;

	/**
	 * Runs against the configuration before the task is built. It stops at the first pattern
	 * without the marker and names logFileNamePatterns in the exception, so the error is
	 * attributed to that property.
	 */
	@ConfigurationValidator
	static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		String propertyName = "logFileNamePatterns";
		// Reads the effective value, that is the configured list or else the defaults, so the
		// default patterns go through the same check.
		List<String> patterns = StringListPropertyValueReader.effectiveStringListConfigValue(config, propertyName, env,
				context);
		for (String pattern : patterns) {
			if (!pattern.contains("$(timestamp)")) {
				String description =
						"The log file name pattern \"" + pattern
								+ "\" is mising a timestamp marker. Every file name pattern must contain this maker: "
								+ "$(timestamp)";
				throw new PropertyConstraintViolationException(propertyName, config, env, context, description);
			}
		}
	}

	/**
	 * A fresh limiter is created for each pattern, so nothing carries over between patterns or
	 * between runs.
	 */
	protected void executeInternal() {
		for (String fileNamePattern : logFileNamePatterns) {
			// Only RuntimeException is caught. An unreadable directory or an unparseable name
			// under one pattern becomes a warning that includes the pattern, and the remaining
			// patterns are still cleaned.
			try {
				LogFileLimiter limiter =
						new LogFileLimiter(logDirectory, fileNamePattern, timestampFormat, numberOfLogFilesToKeep);
				limiter.cleanupLogFiles();
			} catch (RuntimeException e) {
				LOG.warn(
						LogTypes.CONFIGURATION_ERROR,
						"Can't clean-up log files with pattern " + fileNamePattern + ". " + e.getMessage()
				);
			}
		}
	}

	/**
	 * The task is its own logic object, so the injected property values are the ones
	 * executeInternal uses.
	 */
	@Override
	public Task getLogic() {
		return this;
	}

}
