package com.taldezo.iam.flow.ui.application.configuration.configurable;

/**
 * Config of a REST call that a configuration-based step UI issues when it is shown, passed to the
 * UI as is.
 */
public interface InitialRestApiInvocationConfig {
}
