package com.taldezo.iam.flow.domain.model.flow.handover;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;

/**
 * Hands over from an executed flow to any flows that follow it.
 */
public interface FlowHandover {

    /**
     * continues with further flows, if present
     *
     * @param flowResult {@link FlowResult} of the already executed flow
     * @return the {@link FlowResult} of the last flow
     */
    FlowResult runNextFlowsIfPresent(FlowResult flowResult);
}
