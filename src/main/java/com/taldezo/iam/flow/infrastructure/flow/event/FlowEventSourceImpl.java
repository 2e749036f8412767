/*
 * Immutable value that records where a flow event came from: its configuration context, flow id,
 * flow type, and optionally the step and the application. Lombok generates fluent accessors,
 * equals and hashCode, and a private all-args constructor, so the two static factories are the
 * only way to build one. Every field is @NonNull, so passing null, including a null Optional,
 * makes construction fail. Both factories take a MultiFlowType and store its name method as the
 * FlowType.
 */
package com.taldezo.iam.flow.infrastructure.flow.event;

import com.taldezo.iam.flow.api.domain.model.event.FlowEventSource;
import com.taldezo.iam.flow.api.domain.model.event.FlowType;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.event.ConfigurationContextEventSource;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@EqualsAndHashCode
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class FlowEventSourceImpl implements FlowEventSource, ConfigurationContextEventSource {

    @NonNull
    ConfigurationContext configurationContext;

    @NonNull
    FlowId flowId;

    /**
     * {@link FlowType} derived from the name of the {@link MultiFlowType}.
     */
    @NonNull
    FlowType flowType;

    @NonNull
    Optional<StepId> stepId;

    @NonNull
    Optional<ApplicationId> applicationId;

    /**
     * Builds a source for an existing flow; applicationId is always empty in this variant.
     */
    public static FlowEventSourceImpl flowEventSource(
        ConfigurationContext configurationContext,
        FlowId flowId,
        MultiFlowType flowType,
        Optional<StepId> stepId
    ) {
        return new FlowEventSourceImpl(
            configurationContext,
            flowId,
            flowType::name,
            stepId,
            Optional.empty()
        );
    }

    /**
     * Builds a source for an application-bound flow. The FlowId is created from the application
     * id's string, so both ids carry the same value, and the ApplicationId is also kept.
     */
    public static FlowEventSourceImpl flowEventSource(
        ConfigurationContext configurationContext,
        ApplicationId applicationId,
        MultiFlowType flowType,
        Optional<StepId> stepId
    ) {
        return new FlowEventSourceImpl(
            configurationContext,
            new FlowId(applicationId.getApplicationId()),
            flowType::name,
            stepId,
            Optional.of(applicationId)
        );
    }
}
