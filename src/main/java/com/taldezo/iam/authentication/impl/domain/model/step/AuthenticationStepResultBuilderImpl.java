/*
 * Assembles an authentication step result by forwarding every generic step setting to a wrapped
 * DefaultStepResultBuilder, while holding the authentication-specific parts (factor, factor
 * detail, failed flag, device usage) itself. Each setter changes this one instance and returns it
 * for chaining, so a builder carries mutable state across calls. build() combines the StepResult
 * built by the delegate with the locally held values into an AuthenticationStepResultImpl. It
 * requires that a factor can be derived either from a factor detail or from an explicitly set
 * factor.
 */
package com.taldezo.iam.authentication.impl.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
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
import com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Implementation of the AuthenticationStepResultBuilder interface. */
public final class AuthenticationStepResultBuilderImpl implements AuthenticationStepResultBuilder {

	/**
	 * Holds the generic part of the result; it is created in the constructor with the initial type
	 * and built only inside build().
	 */
	private final DefaultStepResultBuilder defaultStepResultBuilder;
	/**
	 * Defaults to true, so a result counts as a failed factor unless isFailedFactor(false) is
	 * called.
	 */
	private boolean isFailedFactor = true;
	/**
	 * Explicit factor; build() ignores it whenever a factor detail is set.
	 */
	private Optional<AuthenticationFactor> factor = Optional.empty();
	private Optional<AuthenticationFactorDetail> factorDetail = Optional.empty();
	private Optional<AuthenticationDeviceUsage> deviceUsageData = Optional.empty();

	/**
	 * The type given here can still be replaced later through type().
	 */
	public static AuthenticationStepResultBuilderImpl authenticationStepResultBuilder(final StepResult.StepResultType resultType) {
		return new AuthenticationStepResultBuilderImpl(resultType);
	}

	private AuthenticationStepResultBuilderImpl(final StepResult.StepResultType type) {
		this.defaultStepResultBuilder = DefaultStepResultBuilder.defaultStepResultBuilder(type);
	}

	/**
	 * This and the following generic setters only forward to the delegate, so their handling of
	 * null, merging and replacing is that of DefaultStepResultBuilder.
	 */
	@Override
	public AuthenticationStepResultBuilder type(final StepResult.StepResultType value) {
		this.defaultStepResultBuilder.type(value);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder nextAction(final StepAction nextAction) {
		this.defaultStepResultBuilder.nextAction(nextAction);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder error(final StepError error) {
		this.defaultStepResultBuilder.error(error);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder obtainedTags(final Set<Tag> obtainedTags) {
		this.defaultStepResultBuilder.obtainedTags(obtainedTags);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder addObtainedTags(final Set<Tag> additionalObtainedTags) {
		this.defaultStepResultBuilder.addObtainedTags(additionalObtainedTags);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder resultData(final StepResultData resultData) {
		this.defaultStepResultBuilder.resultData(resultData);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder withoutInternalResultData() {
		this.defaultStepResultBuilder.withoutInternalResultData();
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder internalResultData(final InternalStepResultData internalResultData) {
		this.defaultStepResultBuilder.internalResultData(internalResultData);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder metadata(final Map<String, Object> metadata) {
		this.defaultStepResultBuilder.metadata(metadata);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder addMetadataItem(final String key, final Object value) {
		this.defaultStepResultBuilder.addMetadataItem(key, value);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder additionalAttributes(final AdditionalAttributes additionalAttributes) {
		this.defaultStepResultBuilder.additionalAttributes(additionalAttributes);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder addAdditionalAttribute(final String key, final Object value) {
		this.defaultStepResultBuilder.addAdditionalAttribute(key, value);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder factor(final AuthenticationFactor newFactor) {
		// check that factor and factorDetail don't contradict each other
		this.factorDetail.ifPresent(detail -> FailureException.checkTrue(detail.getFactor().equals(newFactor),
				String.format("Authentication factor '%s' contradicts existing factor '%s' found in factor details.", newFactor, detail.getFactor())));
		// Replaces any factor stored earlier; when no detail is present yet, no comparison takes
		// place.
		this.factor = Optional.of(newFactor);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder factorDetail(final AuthenticationFactorDetail newFactorDetail) {
		// No comparison with an already stored factor happens here. Because build() prefers the
		// detail, setting factor A first and then a detail for factor B yields a result with
		// factor B.
		this.factorDetail = Optional.of(newFactorDetail);
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder isFailedFactor(final boolean failed) {
		this.isFailedFactor = failed;
		return this;
	}

	@Override
	public AuthenticationStepResultBuilder deviceUsageData(final AuthenticationDeviceUsage usageData) {
		// Stored as an Optional, so a builder that never receives device usage passes an empty
		// Optional to the result.
		this.deviceUsageData = Optional.of(usageData);
		return this;
	}

	@Override
	public AuthenticationStepResult build() {
		// Resolved at build time rather than in the setters, so the order of factor and
		// factorDetail calls only matters for the check inside factor().
		final var effectiveFactor = this.getEffectiveFactor();
		// Covers the case where neither factor nor factorDetail was called; the result needs a
		// non-null factor.
		FailureException.checkTrue(effectiveFactor.isPresent(), "Cannot build authentication step result without authentication factor or factor details.");
		// The detail and device usage are passed on as Optionals, so unset values arrive empty
		// rather than null, as the @NonNull fields of the result require.
		return new AuthenticationStepResultImpl(
				this.defaultStepResultBuilder.build(),
				effectiveFactor.get(),
				this.factorDetail,
				this.isFailedFactor,
				this.deviceUsageData);
	}

	/**
	 * The detail takes precedence. With only factor A set this returns A. With a detail for B,
	 * whether or not A was set, it returns B. With neither set it returns empty.
	 */
	private Optional<AuthenticationFactor> getEffectiveFactor() {
		if (this.factorDetail.isPresent()) {
			return Optional.of(this.factorDetail.get().getFactor());
		}
		if (this.factor.isPresent()) {
			return this.factor;
		}
		return Optional.empty();
	}

}
