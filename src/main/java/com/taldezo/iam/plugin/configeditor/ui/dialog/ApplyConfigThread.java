package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.admin.application.service.activation.ActivationStateWatcher;
import com.taldezo.iam.admin.application.service.activation.DeploymentUtils;
import com.taldezo.iam.base.misc.io.Files;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.configeditor.shared.application.ConfigurationDiffLogger;
import com.taldezo.iam.core.misc.plugin.config.activation.ActivationState;
import com.taldezo.iam.core.misc.plugin.config.activation.ActivationStateName;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.system.property.IamSystemProperties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * A thread for applying configuration changes, which may take a while.
 * The interaction with the UI is done through a {@link ApplyConfigThreadListener}.
 * <p>
 * Whenever the UI is updated, the code must be wrapped into a Vaadin access(Runnable) block,
 * otherwise errors can occur because this class uses a different thread.
 */
public class ApplyConfigThread extends Thread {

	private static final ELogger LOG = ELoggerFactory.getLogger(ApplyConfigThread.class);

	private static final String APPLYING_MESSAGE = "Applying configuration...";
	private static final String SUCCESS_MESSAGE  = "<b>Deployment successful!</b>";
	private static final String FAILURE_MESSAGE  = "<b>Deployment failed!</b>";
	private static final String TIMEOUT_MESSAGE  = "<b>Timeout occurred!</b>";

	/**
	 * The worker refreshes the status every 300 ms, while the dialog polls every 1000 ms. So the
	 * browser sees about every third update.
	 */
	private static final Duration POLLING_INTERVAL = Duration.ofMillis(300);

	private final ApplyConfigThreadListener listener;
	private final ConfigEditorApplication app;
	private final ConfigHistoryItem configMetadata;
	private final String editorUserName;
	private final boolean shouldLogConfigurationChanges;

	public ApplyConfigThread(ConfigEditorApplication app, ApplyConfigThreadListener listener, ConfigHistoryItem configMetadata,
			String editorUserName, boolean shouldLogConfigurationChanges) {
		this.listener = listener;
		this.app = app;
		this.configMetadata = configMetadata;
		this.editorUserName = editorUserName;
		this.shouldLogConfigurationChanges = shouldLogConfigurationChanges;
		// make sure to allow JVM to exit even if this thread is still running:
		setDaemon(true);
	}

	/**
	 * Saves the current configuration to the config file and waits for its activation.
	 * <p>The configuration is written into a temporary file first, which then replaces the config file.</p>
	 * <p>If logging of configuration changes is enabled, the differences are logged.</p>
	 * <p>After the file is stored, an existing draft is deleted and the working copy is updated.
	 * The activation states are then polled and the result is reported to the listener.</p>
	 */
	@SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	@Override
	public void run() {
		// Called before the try, so every later return or exception still reaches afterApplyConfig
		// in the finally block.
		listener.beforeApplyConfig();
		listener.updateStatusMessage(APPLYING_MESSAGE);
		// Stays null on early returns; FileUtils.deleteQuietly accepts null, so the finally block
		// needs no check.
		File tempFile = null;
		try {
			Optional<String> configFileToLoad = app.getConfigFileToLoad();
			if (configFileToLoad.isEmpty()) {
				listener.displayError("No config file has been loaded");
				return;
			}
			File targetFile =  new File(configFileToLoad.get());  // the target, may or may not exist

			// determine deployment directory:
			File deploymentDirectory = targetFile.getParentFile();
			if (!deploymentDirectory.isDirectory()) {
				listener.displayError("Not a valid directory: " + deploymentDirectory.getAbsolutePath());
				return;
			}
			// The temp file is written into the same directory as the target file.
			tempFile = TempConfigFiles.writeTempConfigFile(app, configMetadata, deploymentDirectory);
			if (shouldLogConfigurationChanges) {
				// Must run before replaceFile, while targetFile still holds the old configuration
				// to compare against.
				new ConfigurationDiffLogger().logDifferences(targetFile, tempFile);
			}
			Optional<Path> activationStateDirectory = IamSystemProperties.getActivatedConfigsDirectory();
			// An empty Optional means no activated-configs directory is used. mkdir creates only
			// the last path element, so a missing parent ends in the IOException below.
			if (activationStateDirectory.isPresent() && !activationStateDirectory.get().toFile().exists()) {
				if (!activationStateDirectory.get().toFile().mkdir()) {
					throw new IOException("Could not create the activated configs directory " +
							LogUtil.quote(activationStateDirectory.get().toAbsolutePath()) +
							". Hint: the location (and whether to use it at all) can be configured.");
				}
			}
			// Every step that can fail up to here leaves the target file untouched.
			// configurationStored is reported only after replaceFile succeeds.
			ActivationStateWatcher activationStateWatcher =
					ActivationStateWatcher.activationStateWatcher(activationStateDirectory, app.getActivationTimeout());

			// replace the config file with the newly written configuration
			Files.replaceFile(tempFile, targetFile);
			listener.configurationStored();

			// on successful save, we can delete an existing draft and update the working copy:
			app.getConfigContainer().deleteDraft();
			Files.copyFile(targetFile, app.getConfigContainer().makeWorkingCopyFile(app.getWorkingCopyDirectory()));

			activationStateWatcher.startActivation();
			// Each pass sleeps 300 ms and then pushes the current states. An interrupt during
			// sleep leaves the loop through the InterruptedException handler.
			while (activationStateWatcher.isOngoing()) {
				Thread.sleep(POLLING_INTERVAL.toMillis());
				listener.updateStatusMessage(APPLYING_MESSAGE + "<br/>" +
						renderStates(activationStateWatcher.getActivationStates(), /* use XHTML */ true));
			}
			ActivationStateWatcher.DeploymentResult result = activationStateWatcher.waitForDeploymentResult();
			String xhtmlState = renderStates(result.activationStates(), /* use XHTML */ true);
			String textState  = renderStates(result.activationStates(), /* use XHTML */ false);
			// A run that produced no activation states counts as success, too.
			if (result.activationResult() == ActivationStateWatcher.ActivationResult.SUCCESS ||
					result.activationResult() == ActivationStateWatcher.ActivationResult.NO_ACTIVATION_STATES) {
				listener.displaySuccess(SUCCESS_MESSAGE + "<br/>" + xhtmlState);
				// Updated only on success; on failure or timeout the target file stays replaced,
				// but this update is skipped.
				app.getConfigContainer().updatePersistentConfiguration(targetFile, IamSystemProperties.activeConfigFormat());
				UserTrailLogger.log(editorUserName,
						"Configuration activation successful. File: " + targetFile + ", " + textState);
			} else {
				// A non-success result whose states still show a deployment in progress is
				// reported as a timeout; anything else is reported as a failure.
				if (DeploymentUtils.deploymentOngoing(result.activationStates())) {
					listener.displayError(TIMEOUT_MESSAGE + "<br/>" + xhtmlState);
					UserTrailLogger.log(editorUserName,
							"Configuration activation incurred a timeout. File: " + targetFile + ", " + textState);
				} else {
					listener.displayError(FAILURE_MESSAGE + "<br/>" + xhtmlState);
					UserTrailLogger.log(editorUserName,
							"Configuration activation failed. File: " + targetFile + ", " + textState);
				}
			}
		} catch (FileNotFoundException e) {
			LOG.error(LogTypes.RESOURCE_NOT_FOUND, "FileNotFoundException: " + e.getMessage(), e);
			listener.displayError(e.getMessage());
		} catch (ConfigWriter.ConfigWriterException e) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, "ConfigurationException: " + e.getMessage(), e);
			listener.displayError(e.getMessage());
		} catch (IOException e) {
			LOG.error(LogTypes.SERVER_INFO_SYS, "IOException: " + e.getMessage(), e);
			listener.displayError(e.getMessage());
		} catch (InterruptedException e) {
			listener.displayError(e.getMessage());
		} finally {
			// Runs on every path, including the early returns for a missing config file or invalid
			// directory.
			listener.afterApplyConfig();
			FileUtils.deleteQuietly(tempFile);
		}
	}

	/**
	 * An empty list gives a placeholder. XHTML output joins one paragraph per state with no
	 * separator; text output joins with "; ", e.g. "A; B".
	 */
	private String renderStates(List<ActivationState> states, boolean useXHTML) {
		if (states.isEmpty()) {
			return "(no activation states)";
		}
		if (useXHTML) {
			return states.stream().map(ApplyConfigThread::stateToXHTML).collect(Collectors.joining());
		}
		return states.stream().map(ActivationState::toString).collect(Collectors.joining("; "));
	}

	private static String stateToXHTML(ActivationState state) {
		return "<p class=\"" + colorForActivationState(state) + "\">" + state + "</p>";
	}

	/**
	 * Returns CSS class names; any state other than SUCCESS or FAILED renders as info.
	 */
	private static String colorForActivationState(ActivationState state) {
		ActivationStateName stateName = state.getName();
		if (ActivationStateName.SUCCESS.equals(stateName)) {
			return "validation-success";
		} else if (ActivationStateName.FAILED.equals(stateName)) {
			return "validation-error";
		} else {
			return "validation-info";
		}
	}
}
