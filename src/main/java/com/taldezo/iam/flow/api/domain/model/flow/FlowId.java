/*
 * Value object for a flow ID, validated in its constructor with the same pattern and length limit
 * as ApplicationId. toString returns the raw string.
 */
package com.taldezo.iam.flow.api.domain.model.flow;

import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.Validate;

@Value
public class FlowId {

    public static final String FLOW_ID_PATTERN = "[a-z0-9_-]+";
    public static final int FLOW_ID_MAX_LENGTH = 30;

    @NonNull
    private final String flowId;

    public FlowId(@NonNull String flowId) {
        Validate.notBlank(flowId, "Flow ID is blank");
        Validate.isTrue(flowId.length() <= FLOW_ID_MAX_LENGTH, "Flow ID is too long");
        Validate.matchesPattern(flowId, FLOW_ID_PATTERN, "Flow ID contains illegal characters");
        this.flowId = flowId;
    }

    @Override
    public String toString() {
        return flowId;
    }
}
