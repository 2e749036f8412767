package com.taldezo.iam.flow.shared.application.configuration.step.apply;

/**
 * Interface for general configuration of step {@link ApplyChangesStepConfig}. Defines how the changes stored in the
 * session are to be applied.
 */
public interface ApplyChangeHandlerConfig {
}
