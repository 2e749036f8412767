package com.taldezo.iam.flow.ui.application.configuration;

/**
 * A flow redirect target that can be used after a flow was completed successfully.
 */
public interface OnCompletedRedirectTargetConfig extends FlowRedirectTargetConfig {
}
