/*
 * Opens configuration files into ConfigContainer objects and reports each outcome to the
 * registered listeners. Listeners receive either a loaded event with the source type or a failure
 * event carrying the exception. For the active configuration, the loader first checks for a draft
 * newer than the file. If one exists, a dialog lets the user choose, and loading happens only when
 * the dialog closes. Load failures are logged and turned into failure events, never thrown to the
 * caller. The listener list is copy-on-write, so listeners may be added or removed during a
 * notification without disturbing it.
 */
package com.taldezo.iam.plugin.configeditor;

import com.taldezo.iam.configeditor.shared.application.ConfigEditorProperties;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.ConfigurationLoadListener.ConfigType;
import com.taldezo.iam.plugin.configeditor.ConfigurationLoadListener.ConfigurationLoadedEvent;
import com.taldezo.iam.plugin.configeditor.ConfigurationLoadListener.FailedToLoadConfigurationEvent;
import com.taldezo.iam.plugin.configeditor.data.ConfigContainer;
import com.taldezo.iam.plugin.configeditor.ui.dialog.ConfirmationDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.WorkOnDraftDialog;
import com.taldezo.iam.system.config.ConfigFormat;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Loads configurations into {@link ConfigContainer}s for one editor session and tells the
 * registered {@link ConfigurationLoadListener}s about it.
 */
public class ConfigLoader {

    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigLoader.class);

    private final List<ConfigurationLoadListener> listeners = new CopyOnWriteArrayList<>();

    public void addConfigurationLoadListener(ConfigurationLoadListener listener) {
        listeners.add(listener);
    }

    public void removeConfigurationLoadListener(ConfigurationLoadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Loads the instance's active configuration. If a newer draft exists, the user chooses between
     * the draft and the active configuration, which discards the draft.
     */
    public void loadActiveConfig() {
        // A new container is created on every call, so each load starts from the file rather than
        // from earlier in-memory state.
        ConfigContainer container = new ConfigContainer(IamSystemProperties.getPluginConfig().toFile());
        ConfigFormat format = IamSystemProperties.activeConfigFormat();
        // Without a newer draft there is nothing to ask, so the active file is loaded directly.
        if (!container.isDraftAvailableAndNewerThanConfig()) {
            load(container, format, false, ConfigType.ACTIVE);
            return;
        }
        ConfirmationDialog dialog;
        try {
            // Building the dialog reads the draft's metadata, which can fail.
            dialog = new WorkOnDraftDialog(container.getDraftConfigFileMetaData());
        } catch (InitializeException e) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Could not read the draft configuration: " + e.getMessage(), e);
            // An unreadable draft is logged and skipped. The active configuration loads, and the
            // draft file is left where it is.
            load(container, format, false, ConfigType.ACTIVE);
            return;
        }
        // Loading waits for the dialog to close, so in the draft case this method returns before
        // any listener is notified. The intersection cast makes the lambda both a CloseListener
        // and Serializable.
        dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
            if (dialog.isConfirmed()) {
                load(container, format, true, ConfigType.DRAFT);
            } else {
                // Declining deletes the draft before the active configuration loads, so the same
                // draft is not offered again.
                container.deleteDraft();
                load(container, format, false, ConfigType.ACTIVE);
            }
        });
    }

    /**
     * Loads a configuration from the given file, e.g. a working copy, a template or an upload.
     *
     * @param loadDraftIfAvailable  whether a newer draft is loaded instead
     * @param deleteConfigAfterLoad whether the file is deleted once read (temporary files)
     */
    public void loadDetachedConfig(File configFile, ConfigFormat configFormat, boolean loadDraftIfAvailable,
                                   boolean deleteConfigAfterLoad) {
        ConfigContainer container = new ConfigContainer(configFile);
        // Both paths are compared in absolute form. A relative path that resolves to the same
        // absolute path as the active file is reported as ACTIVE; any other path is reported as
        // DETACHED.
        ConfigType type = configFile.toPath().toAbsolutePath().equals(IamSystemProperties.getPluginConfig().toAbsolutePath())
                ? ConfigType.ACTIVE : ConfigType.DETACHED;
        load(container, configFormat, loadDraftIfAvailable, type);
        if (deleteConfigAfterLoad) {
            // Deletion runs after load returns, whether loading succeeded or failed. Errors while
            // deleting are ignored.
            FileUtils.deleteQuietly(configFile);
        }
    }

    private void load(ConfigContainer container, ConfigFormat format, boolean loadDraft, ConfigType type) {
        try {
            container.loadConfig(format, loadDraft);
        } catch (InitializeException e) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Could not load configuration " + container.getFile() + ": " + e.getMessage(), e);
            fireFailedToLoadConfigurationEvent(e);
            // Returning here keeps a failed load from also firing a loaded event.
            return;
        }
        // A load done here is never marked as refired.
        fire(new ConfigurationLoadedEvent(type, container, false));
    }

    /**
     * Tells the listeners again about a container whose configuration was changed in place.
     */
    public void fireConfigurationLoadedEvent(ConfigType configType, ConfigContainer container) {
        // Marked as refired, so listeners can tell a repeat for a container changed in place from
        // a fresh load.
        fire(new ConfigurationLoadedEvent(configType, container, true));
    }

    public void fireFailedToLoadConfigurationEvent(Exception exception) {
        FailedToLoadConfigurationEvent event = new FailedToLoadConfigurationEvent(exception);
        // Also used by load, so failures reported from outside and from inside reach the same
        // listeners in the same form.
        listeners.forEach(l -> l.failedToLoadConfig(event));
    }

    private void fire(ConfigurationLoadedEvent event) {
        listeners.forEach(l -> l.newConfigurationLoaded(event));
    }

    /**
     * @return the instance's active configuration file, if it exists
     */
    public Optional<String> getConfigFileToLoad() {
        Path active = IamSystemProperties.getPluginConfig();
        // Empty when the file does not exist, so callers never get a path to a missing file.
        return Files.exists(active) ? Optional.of(active.toString()) : Optional.empty();
    }

    public Duration getActivationTimeout() {
        return ConfigEditorProperties.configEditorProperties().getActivationTimeout();
    }

    /**
     * @return the working copies directory of the instance
     */
    public String getWorkingCopyDirectory() {
        // Resolves the editor's default working-copy directory name under the instance's
        // configuration directory.
        return IamSystemProperties.getConfigDirectory().resolve(ConfigEditorApplication.DEFAULT_WORKINGCOPY_DIR).toString();
    }
}
