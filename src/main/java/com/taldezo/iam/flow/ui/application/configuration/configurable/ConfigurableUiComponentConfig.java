package com.taldezo.iam.flow.ui.application.configuration.configurable;

/**
 * Config of one UI element of a configuration-based step UI, passed to the UI as is.
 */
public interface ConfigurableUiComponentConfig {
}
