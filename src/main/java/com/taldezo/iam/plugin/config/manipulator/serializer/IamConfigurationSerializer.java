/*
 * Collects plugin configuration roots and history items through chainable add methods, then
 * renders them as one IAM configuration in XML or YAML. Each serialize or write method funnels
 * into writeConfigFile, which builds a fresh translated configuration from the current lists,
 * stamps it with the given version and passes it to the framework's writer for the chosen format.
 * The lists persist across calls, so one instance can emit the same content in both formats.
 */
package com.taldezo.iam.plugin.config.manipulator.serializer;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;
import com.taldezo.iam.system.config.ConfigFormat;
import com.taldezo.iam.system.version.IamVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Writes IAM XML and YAML configuration
 */
public final class IamConfigurationSerializer {

    /**
     * Insertion order is kept; a replaced root is removed and the new one appended, so it moves to
     * the end.
     */
    private final List<PluginConfiguration> configRoots = new ArrayList<>();
    private final List<ConfigHistoryItem> history = new ArrayList<>();

    public IamConfigurationSerializer addConfigRoot(final PluginConfiguration configuration, final String displayName) {
        // replace any existing root with the same display name
        this.configRoots.removeIf(pluginConfig -> Objects.requireNonNull(pluginConfig.getPluginDisplayName()).equals(displayName));
        this.configRoots.add(configuration);
        return this;
    }

    public IamConfigurationSerializer addHistoryItem(final ConfigHistoryItem historyItem) {
        // Duplicates are kept and each item is added to the output in the order it was added here.
        this.history.add(historyItem);
        return this;
    }

    private void writeConfigFile(final ConfigFormat format, final OutputStream os, final IamVersion version) {
        try {
            // Every root must be a MutablePluginConfiguration, otherwise the cast throws
            // ClassCastException before anything is written.
            TranslatedMedusaConfiguration translatedConfig = new TranslatedMedusaConfiguration(this.configRoots.stream().map(MutablePluginConfiguration.class::cast).toList(), false);
            translatedConfig.setIamVersion(version);
            this.history.forEach(translatedConfig::addHistoryItem);
            PluginFramework.getTranslatedConfigWriter(format).writeConfig(translatedConfig, os);
        } catch (ConfigWriter.ConfigWriterException e) {
            // The checked writer exception becomes unchecked, so callers of the serialize and
            // write methods need not declare it.
            throw new IllegalStateException("Error writing configuration.", e);
        }
    }

    public String serializeToXmlString(final IamVersion version) {
        ByteArrayOutputStream configStream = new ByteArrayOutputStream();
        writeConfigFile(ConfigFormat.XML_FORMAT, configStream, version);
        // The written bytes are decoded as UTF-8.
        return configStream.toString(StandardCharsets.UTF_8);
    }

    public String serializeToYamlString(final IamVersion version) {
        ByteArrayOutputStream configStream = new ByteArrayOutputStream();
        writeConfigFile(ConfigFormat.YAML_FORMAT, configStream, version);
        return configStream.toString(StandardCharsets.UTF_8);
    }

    public void writeToXmlFile(final Path file, final IamVersion version) throws IOException {
        // Files.newOutputStream creates the file or truncates an existing one, and
        // try-with-resources closes it even if writing throws.
        try (OutputStream stream = Files.newOutputStream(file)) {
            this.writeConfigFile(ConfigFormat.XML_FORMAT, stream, version);
        }
    }

    public void writeToYamlFile(final Path file, final IamVersion version) throws IOException {
        // Same stream handling as the XML variant, differing only in format.
        try (OutputStream stream = Files.newOutputStream(file)) {
            this.writeConfigFile(ConfigFormat.YAML_FORMAT, stream, version);
        }
    }

}
