package com.taldezo.iam.flow.ui.application.configuration;

/**
 * Config of a target that a flow UI redirects to, for example when the flow fails. Its logic is a
 * {@code FlowRedirectTarget}.
 */
public interface FlowRedirectTargetConfig {
}
