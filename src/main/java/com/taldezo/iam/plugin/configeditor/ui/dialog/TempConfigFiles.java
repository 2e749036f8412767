/*
 * Writes the application's current configuration to a new temporary file in the given directory,
 * using the active configuration format, and returns that file. The file is scheduled for deletion
 * when the JVM exits.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class TempConfigFiles {
    private static final String TEMP_FILE_PREFIX = "temp-iam-config";

    private TempConfigFiles() {
    }

    public static File writeTempConfigFile(ConfigEditorApplication app, ConfigHistoryItem configMetadata, File directory) throws IOException, ConfigWriter.ConfigWriterException {
        final File tempFile = createTempConfigFileInDirectory(directory);
        // Deletion on exit is registered before writing, so the file is also cleaned up at exit
        // when saveConfiguration throws.
        tempFile.deleteOnExit();

        // try-with-resources closes the stream before the file is returned, so callers see fully
        // flushed content.
        try (var out = Files.newOutputStream(tempFile.toPath())) {
            app.getConfigContainer().saveConfiguration(IamSystemProperties.activeConfigFormat(), out, configMetadata);
        }
        return tempFile;
    }


    private static File createTempConfigFileInDirectory(File directory) throws IOException {
        // createTempFile puts a generated unique part between the fixed prefix and the configured
        // extension, and creates the file in the given directory.
        return File.createTempFile(TEMP_FILE_PREFIX, IamSystemProperties.getPluginConfigExtension(), directory);
    }
}
