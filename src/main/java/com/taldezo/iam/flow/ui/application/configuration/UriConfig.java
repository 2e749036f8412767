package com.taldezo.iam.flow.ui.application.configuration;

/**
 * Config of a URI used as default target of a logout redirect. Its logic is a
 * {@code RedirectTarget}.
 */
public interface UriConfig {
}
