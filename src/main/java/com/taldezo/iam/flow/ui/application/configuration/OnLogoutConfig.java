package com.taldezo.iam.flow.ui.application.configuration;

/**
 * Config of the action taken by the UI after a logout. Its logic is an {@code OnLogout}.
 */
public interface OnLogoutConfig {
}
