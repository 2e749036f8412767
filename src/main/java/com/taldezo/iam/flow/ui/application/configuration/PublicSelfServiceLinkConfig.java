package com.taldezo.iam.flow.ui.application.configuration;

/**
 * Config of a public self-service link shown on a page. Its logic is a {@code LinkTarget}.
 */
public interface PublicSelfServiceLinkConfig {
}
