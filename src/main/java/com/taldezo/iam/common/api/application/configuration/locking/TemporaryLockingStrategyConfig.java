/*
 * Configuration contract whose single accessor returns the TemporaryLockingStrategy to apply.
 */
package com.taldezo.iam.common.api.application.configuration.locking;

import com.taldezo.iam.common.api.domain.model.locking.TemporaryLockingStrategy;

public interface TemporaryLockingStrategyConfig {

	TemporaryLockingStrategy getLogic();

}
