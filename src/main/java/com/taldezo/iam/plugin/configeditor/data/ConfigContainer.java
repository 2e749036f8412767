/*
 * Holds one plugin configuration in two forms: an editable dictionary and a baseline dictionary
 * read from the file last loaded or written. It compares the two to tell whether there are unsaved
 * edits. loadConfig reads either the main file or a newer draft into both dictionaries. saveDraft
 * and saveWorkingCopy write the editable dictionary to the draft file or to a timestamped working
 * copy, then reload the baseline from the file just written. All config reads and draft writes
 * synchronize on a per-path lock object from a static map that every instance shares. saveDraft
 * and saveWorkingCopy log failures and show them as Vaadin notifications instead of throwing.
 */
package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.core.misc.plugin.config.PluginConfigurationDictionaryFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.application.service.IncludeAllFilter;
import com.taldezo.iam.plugin.framework.application.service.TranslationFilter;
import com.taldezo.iam.plugin.framework.domain.service.configchecker.PluginConfigurationChecker;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;
import com.taldezo.iam.system.config.ConfigFormat;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.vaadin.ui.Notification;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/** Helper class to keep track of the different parts a config is usually existent in. */
public class ConfigContainer {

    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigContainer.class);

    /**
     * Maps a file's path string to the monitor used for that file. It is keyed by File.getPath(),
     * so only File objects given with the same path string share a lock. Entries are never
     * removed, and the synchronized wrapper makes computeIfAbsent atomic, so concurrent callers
     * asking for one path get the same object.
     */
    private static final Map<String, Object> FILE_LOCKS = Collections.synchronizedMap(new HashMap<>());

    /**
     * The pattern runs from year down to milliseconds with fixed-width fields, so working copy
     * names sort chronologically as plain text.
     */
    private static final FastDateFormat CONFIG_FILE_DATE_FORMAT =
            FastDateFormat.getInstance("yyyy-MM-dd_HH-mm-ss-SSS", ConfigEditorApplication.CONFIG_FILE_NAME_DATEFORMAT_LOCALE);

    private final File configFileToLoad;
    private final File draftConfigFile;
    private final String instanceName;
    private final String pluginConfigBaseName;
    private final String pluginConfigExtension;

    /**
     * Editable dictionary shown in the editor; when built with the public constructor it stays
     * null until loadConfig or updateDictionary runs.
     */
    private PluginConfigurationDictionary dict;
    /**
     * Baseline read from the file last loaded or written; isConfigurationModified compares dict
     * against it.
     */
    private PluginConfigurationDictionary persistedConfiguration;

    /**
     * Sets every field directly, including both dictionaries, without reading IamSystemProperties;
     * reached through builder().
     */
    @VisibleForTesting
    private ConfigContainer(
            File configFileToLoad,
            File draftConfigFile,
            PluginConfigurationDictionary currentConfiguration,
            PluginConfigurationDictionary persistedConfiguration,
            String instanceName,
            String pluginConfigBaseName,
            String pluginConfigExtension) {

        this.configFileToLoad = configFileToLoad;
        this.draftConfigFile = draftConfigFile;
        this.dict = currentConfiguration;
        this.persistedConfiguration = persistedConfiguration;
        this.instanceName = instanceName;
        this.pluginConfigBaseName = pluginConfigBaseName;
        this.pluginConfigExtension = pluginConfigExtension;
    }

    /**
     * Takes the draft path, the instance name and the working copy name parts from
     * IamSystemProperties; both dictionaries stay null until loadConfig is called.
     */
    public ConfigContainer(File configFile) {
        Objects.requireNonNull(configFile, "configFile null");

        configFileToLoad = configFile;
        draftConfigFile = IamSystemProperties.getPluginConfigDraft().toFile();
        instanceName = IamSystemProperties.getInstanceName();
        pluginConfigBaseName = IamSystemProperties.getPluginConfigBaseName();
        pluginConfigExtension = IamSystemProperties.getPluginConfigExtension();
    }

    /**
     * Reads the chosen file twice under its lock, once into the editable dictionary and once into
     * the baseline. An InitializeException from the first read propagates and leaves both
     * dictionaries unchanged; a failure of the second read is only logged, and the previous
     * baseline is kept.
     */
    public void loadConfig(ConfigFormat configFormat, boolean loadDraftIfAvailable) throws InitializeException {
        File fileToLoad = getFileToLoad(loadDraftIfAvailable);

        dict = loadConfigWithLock(fileToLoad, configFormat);
        updatePersistentConfiguration(fileToLoad, configFormat);
    }

    /**
     * Uses the draft only when the caller asks for it and it is newer than the main file;
     * otherwise it uses the main file, even if a draft exists.
     */
    @VisibleForTesting
    File getFileToLoad(boolean loadDraftIfAvailable) {
        if (loadDraftIfAvailable && isDraftAvailableAndNewerThanConfig()) {
            return draftConfigFile;
        } else {
            return configFileToLoad;
        }
    }

    /**
     * File.lastModified returns 0 for a missing file, so an existing draft counts as newer when
     * the main config file is absent; equal timestamps choose the main file.
     */
    public boolean isDraftAvailableAndNewerThanConfig() {
        return draftConfigFile.exists() && (draftConfigFile.lastModified() > configFileToLoad.lastModified());
    }

    /**
     * Reads the draft's config history under the draft lock, using the active system config
     * format, and returns the last entry. Returns empty when there is no draft file or its history
     * is empty.
     */
    public Optional<ConfigHistoryItem> getDraftConfigFileMetaData() throws InitializeException {
        if (draftConfigFile.exists()) {

            List<ConfigHistoryItem> items;
            synchronized (getLock(draftConfigFile)) {
                items = PluginFramework.getTranslatedConfigReader(IamSystemProperties.activeConfigFormat())
                        .loadConfigHistory(draftConfigFile);
            }
            if (!items.isEmpty()) {
                return Optional.of(items.getLast());
            }
        }

        return Optional.empty();
    }

    /**
     * Only the file read runs under the lock; converting the translated configuration into a
     * dictionary happens after the lock is released.
     */
    private static PluginConfigurationDictionary loadConfigWithLock(File fileToLoad, ConfigFormat configFormat)
            throws InitializeException {
        TranslatedMedusaConfiguration config;
        synchronized (getLock(fileToLoad)) {
            config = PluginFramework.getTranslatedConfigReader(configFormat).loadConfig(fileToLoad);
        }
        return PluginConfigurationDictionaryFactory.fromTranslatedConfiguration(config);
    }

    /**
     * Replaces the baseline with the contents of persistedConfig. On InitializeException the error
     * is logged and the old baseline stays, so callers get no signal of the failure.
     */
    public void updatePersistentConfiguration(File persistedConfig, ConfigFormat configFormat) {
        try {
            persistedConfiguration = loadConfigWithLock(persistedConfig, configFormat);
        } catch (InitializeException e) {
            LOG.error(
                    LogTypes.SERVER_INFO_SYS,
                    "Failed to load the persistent configuration (" + persistedConfig.getAbsolutePath() + "). "
                            + e.getMessage(),
                    e);
        }
    }

    /**
     * Keys the root plugins by UUID in both dictionaries, so an added or removed root changes the
     * key set and returns true at once. Otherwise each current root is compared, using all checker
     * checks, with the persisted root that has the same UUID, and any unequal pair makes the
     * result true. Example: roots {a, b} against {a, b} with b edited gives equal keys, b unequal,
     * result true.
     */
    public boolean isConfigurationModified() {
        Map<String, MutablePluginConfiguration> currentRootConfigs = getRootPluginsUuidToConfigMap(dict);
        Map<String, MutablePluginConfiguration> persistedRootConfigs =
                getRootPluginsUuidToConfigMap(persistedConfiguration);

        if (!currentRootConfigs.keySet().equals(persistedRootConfigs.keySet())) {
            return true;
        } else {
            PluginConfigurationChecker checker =
                    PluginConfigurationChecker.pluginConfigurationCheckerWithAllChecks();
            return !currentRootConfigs.entrySet().stream()
                    .allMatch(entry -> checker.areEqual(entry.getValue(), persistedRootConfigs.get(entry.getKey()))
                            .isEqual());
        }
    }

    /**
     * Returns a map of all root plugin configurations, using their UUID as a map key.
     *
     * @param pluginConfigDictionary
     *            the plugin configuration dictionary
     */
    private Map<String, MutablePluginConfiguration> getRootPluginsUuidToConfigMap(
            PluginConfigurationDictionary pluginConfigDictionary) {
        // Collectors.toMap throws IllegalStateException if two roots share a UUID.
        return pluginConfigDictionary.getConfigTreeRoots().stream()
                .collect(Collectors.toMap(PluginConfiguration::getUuid, Function.identity()));
    }

    /**
     * FileUtils.deleteQuietly ignores a missing file and swallows errors, and its boolean result
     * is dropped, so callers cannot tell whether deletion happened.
     */
    public void deleteDraft() {
        FileUtils.deleteQuietly(draftConfigFile);
    }

    /**
     * Writes the whole editable dictionary to the draft under the draft lock, creating the file or
     * truncating its old contents. The baseline is then reloaded from the draft in every case,
     * including after a failed write, so later comparisons run against whatever the draft file now
     * holds.
     */
    public void saveDraft() {
        try {
            synchronized (getLock(draftConfigFile)) {
                try (OutputStream out = Files.newOutputStream(draftConfigFile.toPath(), StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING)) {

                    saveConfiguration(IamSystemProperties.activeConfigFormat(), out);
                }
            }
        } catch (ConfigWriter.ConfigWriterException | IOException e) {
            LOG.error(LogTypes.RESOURCE_NOT_FOUND, "Error saving draft configuration: " + e.getMessage(), e);
            Notification.show("Could not save draft configuration: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
        }

        updatePersistentConfiguration(draftConfigFile, IamSystemProperties.activeConfigFormat());
    }

    /**
     * Adds the history item to the editable dictionary before writing, so the entry is part of the
     * output; it stays in the dictionary even if the write then throws. A null item writes without
     * touching the history.
     */
    public void saveConfiguration(ConfigFormat format, OutputStream out, ConfigHistoryItem configMetaData)
            throws ConfigWriter.ConfigWriterException {
        // Save history item
        if (configMetaData != null) {
            getDictionary().addHistoryItem(configMetaData);
        }
        saveConfiguration(format, out);
    }

    /**
     * Shared by saveDraft and the working copy save, which both write with IncludeAllFilter.
     */
    private void saveConfiguration(ConfigFormat format, OutputStream out) throws ConfigWriter.ConfigWriterException {
        saveConfiguration(format, out, new IncludeAllFilter());
    }

    /**
     * Converts the editable dictionary to its translated form at call time and hands it, with the
     * filter, to the writer for the given format.
     */
    public void saveConfiguration(ConfigFormat format, OutputStream out, TranslationFilter filter)
            throws ConfigWriter.ConfigWriterException {
        PluginFramework.getTranslatedConfigWriter(format)
                .writeConfig(getDictionary().toTranslatedConfiguration(), filter, out);
    }

    /**
     * A blank directory only shows an error notification. Otherwise the directory is created if
     * needed, and the working copy is written only when that succeeds.
     */
    public void saveWorkingCopy(String workingCopyDirectory, ConfigFormat configFormat) {
        if (StringUtils.isBlank(workingCopyDirectory)) {
            Notification.show(
                    "No directory for working copies has been specified. The working copy directory can be specified in the Preferences menu.\nNo working copy saved!",
                    Notification.Type.ERROR_MESSAGE);
        } else {
            if (makeWorkingCopyDirectoryIfNotExistent(workingCopyDirectory)) {
                saveWorkingCopyAndUpdateConfiguration(workingCopyDirectory, configFormat);
            }
        }
    }

    private boolean makeWorkingCopyDirectoryIfNotExistent(String workingCopyDirectory) {
        File workingCopyDirectoryAsFile = new File(workingCopyDirectory);
        if (!workingCopyDirectoryAsFile.exists()) {
            return makeWorkingCopyDirectory(workingCopyDirectoryAsFile);
        } else {
            // working copy directory exists
            return true;
        }
    }

    /**
     * mkdirs also creates missing parent directories. A false return and a SecurityException both
     * show a notification and stop the save.
     */
    private boolean makeWorkingCopyDirectory(File workingCopyDirectoryAsFile) {
        try {
            if (workingCopyDirectoryAsFile.mkdirs()) {
                // working copy directory has been newly created
                return true;
            } else {
                Notification.show(
                        "Working copy directory does not exist and could not be created.\nDirectory: "
                                + workingCopyDirectoryAsFile.getAbsolutePath(),
                        Notification.Type.ERROR_MESSAGE);
                return false;
            }
        } catch (SecurityException e) {
            Notification.show(
                    "Working copy directory does not exist and could not be created because of missing privileges.\nDirectory: "
                            + workingCopyDirectoryAsFile.getAbsolutePath(),
                    Notification.Type.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * FileNotFoundException is a subclass of IOException, so it has to be caught first or the code
     * would not compile. The success notification appears only if writing and closing raise no
     * exception, and the baseline is reloaded from the new working copy.
     */
    private void saveWorkingCopyAndUpdateConfiguration(String workingCopyDirectory, ConfigFormat configFormat) {
        try {
            File workingCopy = makeWorkingCopyFile(workingCopyDirectory);

            try (OutputStream out = Files.newOutputStream(workingCopy.toPath())) {
                saveConfiguration(configFormat, out);
                updatePersistentConfiguration(workingCopy, configFormat);
            }

            Notification.show("Saved working copy.", Notification.Type.TRAY_NOTIFICATION);
        } catch (FileNotFoundException e) {
            LOG.error(LogTypes.RESOURCE_NOT_FOUND, "FileNotFoundException: " + e.getMessage(), e);
            Notification.show("File could not be created: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
        } catch (IOException e) {
            LOG.error(LogTypes.RESOURCE_NOT_FOUND, "IOException: " + e.getMessage(), e);
            Notification.show("File could not be created: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
        } catch (ConfigWriter.ConfigWriterException e) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Configuration Exception: " + e.getMessage(), e);
            Notification.show("File could not be created: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Creates only the last directory level with mkdir and throws IOException if that directory is
     * missing and cannot be made. Returns a new timestamped path inside the directory without
     * creating the file.
     */
    public File makeWorkingCopyFile(String workingCopyDirectory) throws IOException {
        File directory = new File(workingCopyDirectory);

        if (!directory.exists() && !directory.mkdir()) {
            throw new IOException("Could not create directory \"" + directory.getAbsolutePath() + "\".");
        }

        return new File(directory.getAbsoluteFile(), makeConfigWorkingCopyFileName());
    }

    /**
     * Example: base name cfg and extension .xml give cfg-<timestamp>.xml. The extension is
     * appended as is, so any dot has to be part of the extension value.
     */
    private String makeConfigWorkingCopyFileName() {
        String timestampSuffix = CONFIG_FILE_DATE_FORMAT.format(new Date());
        return pluginConfigBaseName + "-" + timestampSuffix + pluginConfigExtension;
    }

    /**
     * Replaces only the editable dictionary and leaves the baseline alone, so its differences show
     * up in isConfigurationModified.
     */
    public void updateDictionary(PluginConfigurationDictionary dictionary) {
        this.dict = dictionary;
    }

    public PluginConfigurationDictionary getDictionary() {
        return dict;
    }

    public File getFile() {
        return configFileToLoad;
    }

    /**
     * The label wraps the instance name, not the file name, in HTML bold tags.
     */
    public String getConfigFileLabel() {
        return "Instance: <b>" + instanceName + "</b>";
    }

    /**
     * Returns the same monitor for equal path strings; see FILE_LOCKS.
     */
    private static Object getLock(File file) {
        return FILE_LOCKS.computeIfAbsent(file.getPath(), path -> new Object());
    }

    @SuppressFBWarnings(justification = "generated code")
    static ConfigContainerBuilder builder() {
        return new ConfigContainerBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    static class ConfigContainerBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private File configFileToLoad;
        @SuppressFBWarnings(justification = "generated code")
        private File draftConfigFile;
        @SuppressFBWarnings(justification = "generated code")
        private PluginConfigurationDictionary currentConfiguration;
        @SuppressFBWarnings(justification = "generated code")
        private PluginConfigurationDictionary persistedConfiguration;
        @SuppressFBWarnings(justification = "generated code")
        private String instanceName;
        @SuppressFBWarnings(justification = "generated code")
        private String pluginConfigBaseName;
        @SuppressFBWarnings(justification = "generated code")
        private String pluginConfigExtension;

        @SuppressFBWarnings(justification = "generated code")
        ConfigContainerBuilder() {}

        @SuppressFBWarnings(justification = "generated code")
        ConfigContainerBuilder configFileToLoad(File configFileToLoad) {
            this.configFileToLoad = configFileToLoad;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        ConfigContainerBuilder draftConfigFile(File draftConfigFile) {
            this.draftConfigFile = draftConfigFile;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        ConfigContainerBuilder currentConfiguration(PluginConfigurationDictionary currentConfiguration) {
            this.currentConfiguration = currentConfiguration;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        ConfigContainerBuilder persistedConfiguration(PluginConfigurationDictionary persistedConfiguration) {
            this.persistedConfiguration = persistedConfiguration;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        ConfigContainerBuilder instanceName(String instanceName) {
            this.instanceName = instanceName;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        ConfigContainerBuilder pluginConfigBaseName(String pluginConfigBaseName) {
            this.pluginConfigBaseName = pluginConfigBaseName;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        ConfigContainerBuilder pluginConfigExtension(String pluginConfigExtension) {
            this.pluginConfigExtension = pluginConfigExtension;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        ConfigContainer build() {
            return new ConfigContainer(configFileToLoad, draftConfigFile, currentConfiguration, persistedConfiguration,
                    instanceName, pluginConfigBaseName, pluginConfigExtension);
        }

        /**
         * Prints all seven fields, with the dictionaries appearing through their own toString.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "ConfigContainer.ConfigContainerBuilder(configFileToLoad=" + configFileToLoad + ", draftConfigFile="
                    + draftConfigFile + ", currentConfiguration=" + currentConfiguration + ", persistedConfiguration="
                    + persistedConfiguration + ", instanceName=" + instanceName + ", pluginConfigBaseName="
                    + pluginConfigBaseName + ", pluginConfigExtension=" + pluginConfigExtension + ")";
        }
    }
}
