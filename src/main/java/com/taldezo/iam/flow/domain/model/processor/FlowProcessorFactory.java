/*
 * Contract for turning a list of processor configurations into the FlowProcessor instances those
 * configurations describe.
 */
package com.taldezo.iam.flow.domain.model.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;

import java.util.List;

public interface FlowProcessorFactory {

    List<FlowProcessor> getProcessorsForConfig(List<FlowProcessorConfig> processorExtensionConfig);
}
