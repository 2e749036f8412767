/*
 * Declares the contract for writing a MedusaConfigurationElement to a caller-supplied output
 * stream, reporting failures with the nested checked ConfigWriterException.
 */
package com.taldezo.iam.plugin.framework.application.service;

import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;

import java.io.OutputStream;

public interface ConfigWriter {

    void write(MedusaConfigurationElement element, OutputStream outputStream) throws ConfigWriterException;

    class ConfigWriterException extends Exception {

        public ConfigWriterException(String message, Throwable cause) {
            super(message, cause);
        }

        public ConfigWriterException(String message) {
            super(message);
        }
    }
}
