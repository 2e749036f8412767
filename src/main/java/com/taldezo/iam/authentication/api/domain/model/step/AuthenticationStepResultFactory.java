/*
 * Creates authentication step result builders that are pre-filled with one authentication factor
 * and, when given, its detail. Each public method starts from builderWithFactorInfo with the
 * result type it needs. It then adds the nextAction, error or internal goto or subflow data that
 * type uses, and returns the open builder so the caller can add more before build. The factor and
 * detail are fixed when the factory is made, so one instance can produce any number of results for
 * the same factor.
 */
package com.taldezo.iam.authentication.api.domain.model.step;

import com.taldezo.iam.authentication.impl.domain.model.step.AuthenticationStepResultBuilderImpl;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;
import com.taldezo.iam.flow.impl.domain.model.step.GotoTargetData;
import com.taldezo.iam.flow.impl.domain.model.step.SelectedOption;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

/**
 * Helper class to reduce boilerplate when implementing {@link AuthenticationStepResult} factories for
 * {@link com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep}.
 *
 */
public final class AuthenticationStepResultFactory implements StepResultFactory {

	private static final ELogger LOG = ELoggerFactory.getLogger(AuthenticationStepResultFactory.class);

	/**
	 * Copied into every builder this factory creates, and set only through forFactor or
	 * forFactorDetail.
	 */
	private final AuthenticationFactor factor;

	/**
	 * Empty when created through forFactor; otherwise holds the detail whose own factor is stored
	 * in factor.
	 */
	private final Optional<AuthenticationFactorDetail> factorDetail;

	public static AuthenticationStepResultFactory forFactor(AuthenticationFactor factor) {
		return new AuthenticationStepResultFactory(factor, Optional.empty());
	}

	public static AuthenticationStepResultFactory forFactorDetail(AuthenticationFactorDetail factorDetail) {
		// Takes the factor from the detail itself, so factor and detail always match; a null
		// detail throws NullPointerException here.
		return new AuthenticationStepResultFactory(factorDetail.getFactor(), Optional.of(factorDetail));
	}

	@Override
	public AuthenticationStepResultBuilder success() {
		return builderWithFactorInfo(StepResult.StepResultType.SUCCESS);
	}

	@Override
	public AuthenticationStepResultBuilder stay(StepAction nextAction) {
		return builderWithFactorInfo(StepResult.StepResultType.STAY).nextAction(nextAction);
	}

	@Override
	public AuthenticationStepResultBuilder skip() {
		return builderWithFactorInfo(StepResult.StepResultType.SKIP);
	}

	@Override
	public AuthenticationStepResultBuilder doGoto(StepId targetStepId) {
		// The target step travels as internal result data, not as nextAction.
		return builderWithFactorInfo(StepResult.StepResultType.GOTO).internalResultData(new GotoTargetData(targetStepId));
	}

	@Override
	public AuthenticationStepResultBuilder fail(StepError error) {
		return builderWithFactorInfo(StepResult.StepResultType.FAIL).error(error);
	}

	@Override
	public AuthenticationStepResultBuilder failDueToUnexpectedCall(String reason) {
		// Logs the reason at info level, then delegates to fail with the generic UNEXPECTED_CALL
		// error, so the result still carries this factory's factor info.
		LOG.info("Unexpected call: " + reason);
		return fail(GenericStepError.UNEXPECTED_CALL);
	}

	@Override
	public AuthenticationStepResultBuilder failRetry(StepError error, StepAction nextAction) {
		return builderWithFactorInfo(StepResult.StepResultType.FAIL_RETRY).error(error).nextAction(nextAction);
	}

	@Override
	public AuthenticationStepResultBuilder failGoto(StepError error, StepId targetStepId) {
		return builderWithFactorInfo(StepResult.StepResultType.FAIL_GOTO).error(error).internalResultData(new GotoTargetData(targetStepId));
	}

	@Override
	public AuthenticationStepResultBuilder internalError() {
		return builderWithFactorInfo(StepResult.StepResultType.INTERNAL_ERROR);
	}

	public StepResultBuilder internalError(StepError error) {
		return builderWithFactorInfo(StepResult.StepResultType.INTERNAL_ERROR).error(error);
	}

	@Override
	public AuthenticationStepResultBuilder selectSubflow(Option subflow) {
		return builderWithFactorInfo(StepResult.StepResultType.SUBFLOW_SELECTED).internalResultData(SelectedOption.selectedOption(subflow));
	}

	/**
	 * Rebuilds any step result under this factory's factor. Type, nextAction, error, tags, result
	 * data, internal data and metadata are copied, while isFailedFactor is copied only when the
	 * source is already an AuthenticationStepResult. The source's own factor, detail and device
	 * usage are not taken. For example, a plain FAIL result with an error keeps both and gains
	 * this factor, and its failed-factor flag stays at the builder's default.
	 */
	public AuthenticationStepResultBuilder asAuthenticationStepResult(StepResult stepResult) {
		AuthenticationStepResultBuilder builder = builderWithFactorInfo(stepResult.type());
		stepResult.nextAction().ifPresent(builder::nextAction);
		stepResult.error().ifPresent(builder::error);
		builder.obtainedTags(stepResult.obtainedTags());
		stepResult.resultData().ifPresent(builder::resultData);
		stepResult.internalResultData().ifPresent(builder::internalResultData);
		builder.metadata(stepResult.metadata());

		if (stepResult instanceof AuthenticationStepResult) {
			builder.isFailedFactor(((AuthenticationStepResult)stepResult).isFailedFactor());
		}

		return builder;
	}

	private AuthenticationStepResultBuilder builderWithFactorInfo(StepResult.StepResultType type) {
		// Each call makes a new builder, so results from one factory share no builder state.
		AuthenticationStepResultBuilder result = AuthenticationStepResultBuilderImpl.authenticationStepResultBuilder(type);
		result.factor(factor);
		factorDetail.ifPresent(result::factorDetail);
		return result;
	}

	@SuppressFBWarnings(justification = "generated code")
	private AuthenticationStepResultFactory(AuthenticationFactor factor,
			Optional<AuthenticationFactorDetail> factorDetail) {
		this.factor = factor;
		this.factorDetail = factorDetail;
	}

}
