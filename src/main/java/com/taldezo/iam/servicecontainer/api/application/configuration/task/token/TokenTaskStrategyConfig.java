package com.taldezo.iam.servicecontainer.api.application.configuration.task.token;

import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenTaskStrategy;

/**
 * Common interface for all token task logic configurations.
 *
 */
public interface TokenTaskStrategyConfig {

	/**
	 * Resolves the referenced task logic.
	 *
	 * @return The task logic.
	 */
	TokenTaskStrategy<?> getLogic();
}
