/*
 * Collects every change description from the flow attributes once, then runs the handlers over
 * them. What each handler returns is merged into one metadata map that ends the step with success.
 */
package com.taldezo.iam.flow.shared.domain.model.step.apply;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;
import com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyChangesStepConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies the changes that earlier steps of the flow described in the flow session: each configured handler, in the
 * configured order, persists the change descriptions of the types it handles. A change that no handler takes stays
 * unapplied. The handlers' response data becomes the metadata of the step result.
 */
@LogicForConfig(ApplyChangesStepConfig.class)
@SuppressWarnings({"rawtypes", "unchecked"}) // the handlers are bound as a list of the raw logic type
public final class ApplyChangesStep implements FlowStep {

    // Both dependencies are providers, resolved through get() in initialize rather than at
    // construction.
    private final Provider<List<ApplyChangeHandler>> handlers;
    private final Provider<FlowAttributeRepository> attributes;

    @Inject
    public ApplyChangesStep(Provider<List<ApplyChangeHandler>> handlers, Provider<FlowAttributeRepository> attributes) {
        this.handlers = handlers;
        this.attributes = attributes;
    }

    @Override
    public StepResult initialize() {
        // Attributes that are not change descriptions are dropped. The list is built once, so
        // every handler sees the same changes in the same order.
        List<ChangeDescriptionFlowAttribute> changes = attributes.get().values()
                .filter(ChangeDescriptionFlowAttribute.class::isInstance)
                .map(ChangeDescriptionFlowAttribute.class::cast)
                .toList();
        Map<String, Object> responseData = new HashMap<>();
        // Handlers form the outer loop: with handlers A and B and changes X and Y, the checks run
        // A-X, A-Y, B-X, B-Y. A change that two handlers accept is applied by both.
        for (ApplyChangeHandler handler : handlers.get()) {
            for (ChangeDescriptionFlowAttribute change : changes) {
                if (handler.handlesChangeOfType(change.getClass())) {
                    // putAll lets a later key overwrite an earlier one, so when two handlers
                    // return the same key, the value of the last one ends up in the metadata.
                    responseData.putAll(handler.applyChange(change));
                }
            }
        }
        // Success is returned even when no handler applied anything; with no changes the metadata
        // is an empty map.
        return stepResultFactory().success().metadata(responseData).build();
    }

    @Override
    public String getDescription() {
        return "Apply Changes Step";
    }
}
