/*
 * Step result that also carries the authentication factor it concerns, optional factor detail,
 * optional device usage data and whether the factor failed; toBuilder is narrowed to the
 * authentication builder type.
 */
package com.taldezo.iam.authentication.api.domain.model.step;

import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.Optional;

public interface AuthenticationStepResult extends StepResult {

	@Override
	AuthenticationStepResultBuilder toBuilder();

	AuthenticationFactor getAuthenticationFactor();

	Optional<AuthenticationFactorDetail> getAuthenticationFactorDetail();

	boolean isFailedFactor();

	Optional<AuthenticationDeviceUsage> getDeviceUsageData();
	
}
