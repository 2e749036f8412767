package com.taldezo.iam.plugin.configeditor.ui.panel;

import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import java.util.Set;

/**
 * Represents the datasource of errors of an info panel.
 */
public interface ErrorDataSource {

    /**
     * Returns true, if validation is enabled.
     *
     * @see #getErrors()
     */
    boolean isValidationEnabled();

    /**
     * Returns the errors of the configurations.
     *
     * @return the errors of the configurations
     * @see #isValidationEnabled()
     */
    Set<ConfigurationException> getErrors();
}
