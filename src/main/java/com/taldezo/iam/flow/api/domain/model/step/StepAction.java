/*
 * Functional interface, so a lambda returning a name can serve as an action.
 */
package com.taldezo.iam.flow.api.domain.model.step;

@FunctionalInterface
public interface StepAction {

    String name();
}
