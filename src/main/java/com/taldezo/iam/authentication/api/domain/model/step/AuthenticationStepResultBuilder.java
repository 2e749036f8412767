/*
 * Fluent builder for authentication step results. It redeclares each inherited StepResultBuilder
 * setter with a narrower return type, so chained calls keep access to the factor, factor detail,
 * failed-factor flag and device usage setters, and build yields an AuthenticationStepResult.
 */
package com.taldezo.iam.authentication.api.domain.model.step;

import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes;
import com.taldezo.iam.flow.api.domain.model.step.InternalStepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import java.util.Map;
import java.util.Set;

public interface AuthenticationStepResultBuilder extends StepResultBuilder {

	AuthenticationStepResultBuilder factor(AuthenticationFactor factor);

	AuthenticationStepResultBuilder factorDetail(AuthenticationFactorDetail factorDetail);

	AuthenticationStepResultBuilder isFailedFactor(boolean isFailedFactor);

	AuthenticationStepResultBuilder deviceUsageData(AuthenticationDeviceUsage deviceUsageData);

	/**
	 * Each override only narrows the return type, so a chain such as type(t).error(e).factor(f)
	 * stays typed as this builder and needs no cast.
	 */
	@Override
	AuthenticationStepResultBuilder type(StepResult.StepResultType type);

	@Override
	AuthenticationStepResultBuilder nextAction(StepAction nextAction);

	@Override
	AuthenticationStepResultBuilder error(StepError error);

	@Override
	AuthenticationStepResultBuilder obtainedTags(Set<Tag> obtainedTags);

	@Override
	AuthenticationStepResultBuilder addObtainedTags(Set<Tag> obtainedTags);

	@Override
	AuthenticationStepResultBuilder resultData(StepResultData resultData);

	@Override
	AuthenticationStepResultBuilder withoutInternalResultData();

	@Override
	AuthenticationStepResultBuilder internalResultData(InternalStepResultData internalResultData);

	@Override
	AuthenticationStepResultBuilder metadata(Map<String, Object> metadata);

	@Override
	AuthenticationStepResultBuilder addMetadataItem(String key, Object value);

	@Override
	AuthenticationStepResultBuilder additionalAttributes(AdditionalAttributes additionalAttributes);

	/**
	 * Resets attributes by passing a newly constructed AdditionalAttributes to
	 * additionalAttributes, so implementers need no separate clear method. Each call creates its
	 * own object, so builders never share one through this method.
	 */
	default AuthenticationStepResultBuilder clearAdditionalAttributes() {
		return additionalAttributes(new AdditionalAttributes());
	}

	@Override
	AuthenticationStepResultBuilder addAdditionalAttribute(String key, Object value);

	/**
	 * The return type is narrowed so callers can read the factor fields without a cast.
	 */
	@Override
	AuthenticationStepResult build();

}
