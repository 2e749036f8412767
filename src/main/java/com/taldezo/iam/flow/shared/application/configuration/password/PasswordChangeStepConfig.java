package com.taldezo.iam.flow.shared.application.configuration.password;

/**
 * Configuration of a password change step.
 */
public interface PasswordChangeStepConfig {
}
