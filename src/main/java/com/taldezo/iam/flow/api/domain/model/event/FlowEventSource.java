/*
 * Event source that carries flow context: the flow's ID and type, and, when present, the step and
 * the application.
 */
package com.taldezo.iam.flow.api.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

import java.util.Optional;

public interface FlowEventSource extends EventSource {

    FlowId flowId();

    FlowType flowType();

    Optional<StepId> stepId();

    Optional<ApplicationId> applicationId();
}
