/*
 * Immutable authentication step result that pairs a generic StepResult with the factor, an
 * optional factor detail, a failed flag and optional device usage. Every StepResult accessor just
 * reads from the wrapped stepResult. toBuilder() reverses construction by loading all values into
 * a fresh AuthenticationStepResultBuilderImpl, so a changed copy can be built. Lombok @Value
 * supplies the private final fields, constructor, getters, equals/hashCode and toString.
 */
package com.taldezo.iam.authentication.impl.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes;
import com.taldezo.iam.flow.api.domain.model.step.InternalStepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.Value;

@Value
public class AuthenticationStepResultImpl implements AuthenticationStepResult {

	@NonNull
	StepResult stepResult;
	@NonNull AuthenticationFactor authenticationFactor;
	@NonNull Optional<AuthenticationFactorDetail> authenticationFactorDetail;
	boolean isFailedFactor;
	@NonNull Optional<AuthenticationDeviceUsage> deviceUsageData;

	@Override
	public StepResult.StepResultType type() {
		return this.stepResult.type();
	}

	@Override
	public Optional<StepAction> nextAction() {
		return this.stepResult.nextAction();
	}

	@Override
	public Optional<StepError> error() {
		return this.stepResult.error();
	}

	@Override
	public boolean hasError(final StepError expectedError) {
		return this.stepResult.hasError(expectedError);
	}

	@Override
	public Set<Tag> obtainedTags() {
		return this.stepResult.obtainedTags();
	}

	@Override
	public <T extends StepResultData> Optional<T> resultData() {
		return this.stepResult.resultData();
	}

	@Override
	public <T extends InternalStepResultData> Optional<T> internalResultData() {
		return this.stepResult.internalResultData();
	}

	@Override
	public Map<String, Object> metadata() {
		return this.stepResult.metadata();
	}

	@Override
	public AdditionalAttributes additionalAttributes() {
		return this.stepResult.additionalAttributes();
	}

	@Override
	public AuthenticationStepResultBuilder toBuilder() {
		// The new builder starts from the same type; each optional part is copied only when
		// present, so absent parts keep the builder's defaults.
		var builder = AuthenticationStepResultBuilderImpl.authenticationStepResultBuilder(this.stepResult.type());
		this.stepResult.nextAction().ifPresent(builder::nextAction);
		this.stepResult.error().ifPresent(builder::error);
		// Set.copyOf and Map.copyOf hand the builder unmodifiable copies and throw
		// NullPointerException on null elements, keys or values.
		builder.obtainedTags(Set.copyOf(this.stepResult.obtainedTags()));
		this.stepResult.resultData().ifPresent(builder::resultData);
		this.internalResultData().ifPresent(builder::internalResultData);
		builder.metadata(Map.copyOf(this.stepResult.metadata()));
		builder.additionalAttributes(this.stepResult.additionalAttributes().copy());
		// Setting factor before factorDetail means the builder holds no detail yet, so the
		// contradiction check in factor() is skipped. When a detail is present, build() takes the
		// effective factor from it.
		builder.factor(this.authenticationFactor);
		// Copied explicitly because the builder otherwise defaults to true, which would turn a
		// successful factor into a failed one.
		builder.isFailedFactor(this.isFailedFactor);
		this.authenticationFactorDetail.ifPresent(builder::factorDetail);
		this.deviceUsageData.ifPresent(builder::deviceUsageData);
		return builder;
	}

}
