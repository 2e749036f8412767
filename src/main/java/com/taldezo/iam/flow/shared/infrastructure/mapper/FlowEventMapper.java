/*
 * Turns flow events into the generic map-based payloads used for events: one map for the event
 * data and one for the event source. Enum values are stored by their name(), and identifiers are
 * stored by their string form. Optional parts add a key only when present, so consumers must treat
 * those keys as possibly absent. The implementation is generated from the @Mapper interface, and
 * both methods are defaults, so they hold all the logic.
 */
package com.taldezo.iam.flow.shared.infrastructure.mapper;

import static com.taldezo.iam.flow.shared.infrastructure.mapper.FlowEventPayloadKeys.DATA_ERROR_CODE;
import static com.taldezo.iam.flow.shared.infrastructure.mapper.FlowEventPayloadKeys.DATA_NEXT_ACTION;
import static com.taldezo.iam.flow.shared.infrastructure.mapper.FlowEventPayloadKeys.DATA_STEP_RESULT_TYPE;
import static com.taldezo.iam.flow.shared.infrastructure.mapper.FlowEventPayloadKeys.SOURCE_FLOW_ID;
import static com.taldezo.iam.flow.shared.infrastructure.mapper.FlowEventPayloadKeys.SOURCE_FLOW_TYPE;
import static com.taldezo.iam.flow.shared.infrastructure.mapper.FlowEventPayloadKeys.SOURCE_STEP_ID;

import com.taldezo.iam.common.infrastructure.event.EventPayloadData;
import com.taldezo.iam.common.infrastructure.event.EventPayloadSource;
import com.taldezo.iam.flow.api.domain.model.event.FlowEventSource;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEvent;
import com.taldezo.iam.plugin.api.event.ConfigurationContextEventSource;

import java.util.HashMap;
import java.util.Map;

import org.mapstruct.Mapper;

/**
 * Keys come from FlowEventPayloadKeys, apart from "sourceType" and "configurationContext", which
 * are written as literals here.
 */
@Mapper
public interface FlowEventMapper {

    /**
     * stepResultType is always set. nextAction and errorCode appear only when the event has them.
     * For example, a result with no action and no error gives a map with a single entry.
     */
    default EventPayloadData mapGenericStepResultEvent(GenericStepResultEvent event) {
        Map<String, Object> data = new HashMap<>();
        data.put(DATA_STEP_RESULT_TYPE, event.stepResultType().name());
        event.stepAction().ifPresent(action -> data.put(DATA_NEXT_ACTION, action.name()));
        event.stepError().ifPresent(error -> data.put(DATA_ERROR_CODE, error.name()));
        return new EventPayloadData(data);
    }

    /**
     * See {@link FlowEventSource}.
     */
    default EventPayloadSource mapFlowEventSource(FlowEventSource source) {
        // For a source with no step id that is not a configuration context source, the map has
        // three entries: sourceType "flow", flowType and flowId.
        Map<String, Object> map = new HashMap<>();
        map.put("sourceType", "flow");
        map.put(SOURCE_FLOW_TYPE, source.flowType().name());
        map.put(SOURCE_FLOW_ID, source.flowId().getFlowId());
        source.stepId().ifPresent(stepId -> map.put(SOURCE_STEP_ID, stepId.getStepId()));
        // A flow source that also implements ConfigurationContextEventSource adds its context as a
        // string under "configurationContext".
        if (source instanceof ConfigurationContextEventSource contextSource) {
            map.put("configurationContext", contextSource.configurationContext().toString());
        }
        return new EventPayloadSource(map);
    }

}
