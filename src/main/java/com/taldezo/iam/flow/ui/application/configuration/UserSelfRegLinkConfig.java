package com.taldezo.iam.flow.ui.application.configuration;

/**
 * Config of the user self-registration link shown on a page. Its logic is a {@code LinkTarget}.
 */
public interface UserSelfRegLinkConfig {
}
