/*
 * Health check named configActivation that reports UP while Config.isActive() returns true and
 * DOWN otherwise, reading the flag afresh on each check call.
 */
package com.taldezo.iam.common.infrastructure.health;

import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.health.api.infrastructure.HealthCheck;
import com.taldezo.iam.health.api.infrastructure.HealthCheckResult;
import com.taldezo.iam.health.api.infrastructure.HealthCheckResult.Status;

public final class ConfigActivationCheck implements HealthCheck {

	@Override
	public String name() {
		return "configActivation";
	}

	@Override
	public HealthCheckResult check() {
		Status status = Config.isActive() ? Status.UP : Status.DOWN;
		return new HealthCheckResult(status);
	}
}
