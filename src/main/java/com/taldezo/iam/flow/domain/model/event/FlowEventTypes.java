/*
 * Event type identifiers for flow domain events, including generic step results.
 */
package com.taldezo.iam.flow.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;

public enum FlowEventTypes implements EventType {
	GENERIC_STEP_RESULT, LOGIN_FROM_NEW_DEVICE;
}
