package com.taldezo.iam.flow.ui.application.configuration;

/**
 * A flow redirect target that is reachable without authentication, such as another public flow or
 * an external URI. Used as cancellation target.
 */
public interface PublicFlowRedirectTargetConfig extends FlowRedirectTargetConfig {
}
