/*
 * Declares a single accessor returning a list of flow processor configurations.
 */
package com.taldezo.iam.flow.api.application.configuration.flowprocessor;

import java.util.List;

public interface FlowProcessorsConfig {

    List<FlowProcessorConfig> getProcessors();

}
