package com.taldezo.iam.flow.application.configuration;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;

import java.util.List;

public interface FlowConfig {

    String STEPS_FIELD = "steps";

    FlowStepSequence getSteps();

    List<FlowProcessorConfig> getProcessors();

    /**
     * The hash comes from FlowConfigHash.of(this), so repositories can look this configuration up
     * by hash.
     */
    default FlowConfigHash getFlowConfigHash() {
        return FlowConfigHash.of(this);
    }

    /**
     * @return the {@link FlowId} of the flow represented by this configuration
     */
    default FlowId getFlowId() {
        // Every implementation that does not override this shares the ID "default".
        return new FlowId("default");
    }

    /**
     * @return <code>true</code> if this flow requires user persistency
     */
    default boolean requiresUserPersistency() {
        return true;
    }

}
