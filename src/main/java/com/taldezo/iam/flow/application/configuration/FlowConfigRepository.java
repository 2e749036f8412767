package com.taldezo.iam.flow.application.configuration;

import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;

import java.util.Optional;

/**
 * Lookups return Optional, so callers must handle an unknown hash or a missing default.
 */
public interface FlowConfigRepository {

	/**
	 * @return the {@link FlowConfig} for the provided <code>flowConfigHash</code>
	 */
	Optional<FlowConfig> getFlowConfigByConfigHash(FlowConfigHash flowConfigHash);

	/**
	 * @return the default {@link FlowConfig}
	 */
	Optional<FlowConfig> getDefaultFlowConfig();
}
