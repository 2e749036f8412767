/*
 * Converts a PluginConfigurationDictionary to and from a config file in a given ConfigFormat,
 * using the format-specific translated writer and reader from PluginFramework. Saving goes through
 * a sibling temporary file via Files.doAtomicallyViaSiblingTempFile. Loading reads a
 * TranslatedMedusaConfiguration and builds the dictionary from it, passing along suppliers for
 * sensitive values and the environment. The caught I/O, writer and initialization failures are
 * rethrown as the unchecked ConfigPersistenceException, with the path and the cause's message.
 */
package com.taldezo.iam.plugin.framework.misc.util;

import com.taldezo.iam.base.misc.io.Files;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.taldezo.iam.system.config.ConfigFormat;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Utilities for the {@link PluginConfigurationDictionary} serialization and deserialization.
 */
public class PluginConfigurationDictionaryUtils {

    /**
     * Writes the dictionary to the given file, atomically via a sibling temporary file.
     *
     * @throws ConfigPersistenceException when an I/O error occurs
     */
    public static void atomicWriteDictionaryToFile(PluginConfigurationDictionary dictionary, ConfigFormat configFormat,
            Path outputFile) {
        try {
            // writeDictionary writes to the temporary path that the helper hands in, not to
            // outputFile itself.
            Files.doAtomicallyViaSiblingTempFile(outputFile,
                    tempFile -> writeDictionary(dictionary, configFormat, tempFile));
        } catch (IOException e) {
            // Only an IOException reaches this handler; a ConfigPersistenceException from
            // writeDictionary is unchecked and is not caught by this block.
            throw new ConfigPersistenceException("Unable to write the configuration file: " + outputFile +
                    ". Could not process temporary file: " + e.getMessage(), e);
        }
    }


    private static void writeDictionary(PluginConfigurationDictionary dictionary, ConfigFormat configFormat,
            Path path) {
        // Try-with-resources closes the stream even when the writer fails, and newOutputStream
        // with no options creates or truncates the file.
        try (OutputStream outputStream = java.nio.file.Files.newOutputStream(path)) {
            // The dictionary is first converted to a translated configuration, the form the
            // format-specific writer accepts.
            PluginFramework.getTranslatedConfigWriter(configFormat)
                    .writeConfig(dictionary.toTranslatedConfiguration(), outputStream);
        } catch (IOException | ConfigWriter.ConfigWriterException e) {
            throw new ConfigPersistenceException(
                    "Unable to write the configuration to file: " + path + ", reason: " + e.getMessage(), e);
        }
    }


    /**
     * Reads the configuration dictionary from a config file.
     *
     * @param srcFile the source configuration file
     * @param sensitiveValuesProvider used for resolving the sensitive values
     * @return the read configuration
     */
    public static PluginConfigurationDictionary loadDictionaryFromFile(Path srcFile, ConfigFormat configFormat,
            Supplier<Optional<SensitiveValuesProvider>> sensitiveValuesProvider,
            Supplier<ConfigurationEnvironment> environment) {
        try {
            // loadConfig takes a File, so the Path is converted here.
            TranslatedMedusaConfiguration loadedConfig = PluginFramework.getTranslatedConfigReader(configFormat)
                    .loadConfig(srcFile.toFile());
            // The suppliers are passed on unevaluated; whether and when they are called is up to
            // fromTranslatedConfiguration.
            return PluginConfigurationDictionary
                    .fromTranslatedConfiguration(loadedConfig, sensitiveValuesProvider, environment);
        } catch (InitializeException e) {
            // Only InitializeException is wrapped here; other runtime exceptions from reading or
            // conversion pass through unchanged.
            throw new ConfigPersistenceException(
                    "Unable to load the configuration from file: " + srcFile + ", reason: " + e.getMessage(), e);
        }
    }


    @SuppressFBWarnings(justification = "generated code")
    private PluginConfigurationDictionaryUtils() {
        // do not instantiate
    }
}
