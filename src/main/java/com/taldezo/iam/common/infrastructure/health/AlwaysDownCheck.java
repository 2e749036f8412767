/*
 * Health check that reports DOWN on every call. The LogicForConfig annotation ties it to
 * AlwaysDownCheckConfig, and it is built through its injectable no-argument constructor.
 */
package com.taldezo.iam.common.infrastructure.health;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.health.AlwaysDownCheckConfig;
import com.taldezo.iam.health.api.infrastructure.HealthCheck;
import com.taldezo.iam.health.api.infrastructure.HealthCheckResult;

import jakarta.inject.Inject;

@LogicForConfig(AlwaysDownCheckConfig.class)
public class AlwaysDownCheck implements HealthCheck {

	@Inject
	public AlwaysDownCheck() {
	}

	@Override
	public String name() {
		return "alwaysDown";
	}

	@Override
	public HealthCheckResult check() {
		// No field or configuration value is read, so the result never changes between calls.
		return new HealthCheckResult(HealthCheckResult.Status.DOWN);
	}

}
