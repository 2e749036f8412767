/*
 * Declares the contract for parsing a configuration stream into a MedusaConfigurationElement. A
 * default helper reads a file and turns every failure into an InitializeException.
 */
package com.taldezo.iam.plugin.framework.application.service;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public interface ConfigReader {

    MedusaConfigurationElement read(InputStream inputStream) throws ConfigLoaderException;

    /**
     * try-with-resources closes the stream whether read returns or throws. FileNotFoundException
     * must be caught before its supertype IOException, which covers all other read failures. Parse
     * errors carry the file name and the cause's message, and every wrapper keeps the original
     * exception as its cause.
     */
    default MedusaConfigurationElement readFromFile(File configFile) throws InitializeException {

        try (InputStream inputStream = Files.newInputStream(configFile.toPath())) {
            return read(inputStream);
        } catch (FileNotFoundException e) {
            throw new InitializeException("Configuration file to load was not found: " + configFile.getAbsolutePath(),
                                          e
            );
        } catch (FailureException | ConfigLoaderException e) {
            throw new InitializeException("Unable to load the configuration from file: " + configFile.getName() + ": "
                                                  + e.getMessage(),
                                          e
            );
        } catch (IOException e) {
            throw new InitializeException("Failed to read configuration file: " + configFile.getName() + ": "
                                                  + e.getMessage(),
                                          e
            );
        }
    }

    /**
     * Checked exception for read failures; as a class nested in an interface it is implicitly
     * public and static.
     */
    class ConfigLoaderException extends Exception {

        public ConfigLoaderException(String message, Throwable cause) {
            super(message, cause);
        }

        public ConfigLoaderException(String message) {
            super(message);
        }

        public ConfigLoaderException(Throwable cause) {
            super(cause);
        }
    }
}
