/*
 * Single-method hook that maps one StepResult to another, so it can be given as a lambda or method
 * reference.
 */
package com.taldezo.iam.flow.domain.model.step.attributes;

import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Helper interfaces for updating attributes
 */
@FunctionalInterface
public interface CustomAttributesAdder {

  StepResult addCustomAttributes(StepResult result);
}
