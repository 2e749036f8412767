package com.taldezo.iam.flow.domain.model.session;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import java.util.List;
import java.util.Optional;

/**
 * An internal service that takes care of handling multi-flow, such as UNION cases
 */
public interface MultiFlowSession {

	/**
	 * Get the {@link MultiFlowType type}
	 *
	 * @return {@link MultiFlowType type}
	 */
	MultiFlowType getType();

	/**
	 * Returns the number of flows completed
	 * @return number of flows completed
	 */
	int getNumFlowsCompleted();

	/**
	 * Destroy the class, mark that no more flow will be available
	 */
	void destroy();

	/**
	 * Get the config hash of the next flow
	 *
	 * @return the flow config hash. Empty if the there is no additional flow.
	 */
	Optional<FlowConfigHash> nextFlowConfigHash();

	/**
	 * Remember that the currently running flow succeeded
	 *
	 * @param hashOfSucceededFlow config hash of the succeeded flow
	 */
	void rememberSucceeded(FlowConfigHash hashOfSucceededFlow);

	/**
	 * Check if there's a next flow available
	 *
	 * @return true if there is a next flow, false otherwise
	 */
	boolean hasNextFlow();

	/**
	 * Get the identifier of the current flow
	 *
	 * @return current flow identifier
	 */
	FlowId getCurrentFlowId();

	/**
	 * Get all the configured config hashes
	 *
	 * @return list of all the config hashes
	 */
	List<FlowConfigHash> getAllConfigHashes();
}
