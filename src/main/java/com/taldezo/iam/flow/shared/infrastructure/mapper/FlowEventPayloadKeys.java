/*
 * Holds the key names that FlowEventMapper writes into flow event payloads.
 */
package com.taldezo.iam.flow.shared.infrastructure.mapper;

/**
 * Contains keys for the payload of events fired by flows.
 */
public final class FlowEventPayloadKeys {

    public static final String DATA_STEP_RESULT_TYPE = "stepResultType";
    public static final String DATA_ERROR_CODE = "errorCode";
    public static final String DATA_NEXT_ACTION = "nextAction";

    /**
     * Source keys are package-private, unlike the public data keys, so only this package's mappers
     * use them.
     */
    static final String SOURCE_FLOW_TYPE = "flowType";
    static final String SOURCE_FLOW_ID = "flowId";
    static final String SOURCE_STEP_ID = "stepId";

    private FlowEventPayloadKeys() {
    }
}
