package com.taldezo.iam.flow.ui.application.configuration;

/**
 * Config of a target to redirect to outside of a flow, for example after a logout. Its logic is a
 * {@code RedirectTarget}.
 */
public interface RedirectTargetConfig {
}
