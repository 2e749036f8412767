/*
 * Lets a user resume an earlier flow inside the current one by checking a continuation token from
 * the request and identifying the user it names. initialize runs the checks in a fixed order: the
 * token is present, it resolves, its target flow is the current flow, it has not expired, and its
 * user can be identified; the first failed check ends the step with a failure. Depending on the
 * settings, the token is deleted at once, or kept with a red flag and its hash stored in the flow
 * attributes for FlowContinuationTokenConsumptionStep to delete later. The user is then checked
 * against public self-service restrictions before the step reports the identified user.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.step.DynamicStepError;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationInformation;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationToken;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;
import com.taldezo.iam.publicselfservice.application.configuration.steps.FlowContinuationStepConfig;
import com.taldezo.iam.publicselfservice.domain.service.PublicSelfServiceUserFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.Optional;

/**
 * Flow step dealing with the continuation of a previous flow from within the scope of the current flow.
 */
@LogicForConfig(FlowContinuationStepConfig.class)
public final class FlowContinuationStep implements IdentityProvidingFlowStep {

	/**
	 * Red flag indicating that the flow continuation token has not been consumed.
	 */
	public static final RedFlag FLOW_CONTINUATION_TOKEN_NOT_CONSUMED_RED_FLAG = RedFlag.builder()
			.name("FLOW_CONTINUATION_TOKEN_NOT_CONSUMED")
			.build();

	private static final ELogger LOG = ELoggerFactory.getLogger(FlowContinuationStep.class);

	/**
	 * Each dependency is a Provider and is read with get() only inside initialize, so its value is
	 * fetched at call time rather than at construction.
	 */
	private final Provider<Optional<FlowContinuationToken>> tokenFromRequest;
	private final Provider<FlowContinuationTokenService> tokenService;
	private final Provider<IdentityProvidingService> identificationService;
	private final Provider<PublicSelfServiceUserFactory> userFactory;
	private final Provider<FlowId> currentFlowId;
	private final Provider<FlowContinuationStepSettings> stepSettings;
	private final Provider<FlowSession> flowSession;
	private final HelpdeskLogger helpdeskLogger;
	private final SigningLogger signingLogger;

	@Inject
	public FlowContinuationStep(Provider<Optional<FlowContinuationToken>> tokenFromRequest,
			Provider<FlowContinuationTokenService> tokenService,
			Provider<IdentityProvidingService> identificationService,
			Provider<PublicSelfServiceUserFactory> userFactory,
			Provider<FlowId> currentFlowId, Provider<FlowContinuationStepSettings> stepSettings,
			Provider<FlowSession> flowSession, HelpdeskLogger helpdeskLogger,
			SigningLogger signingLogger) {
		this.tokenService = tokenService;
		this.identificationService = identificationService;
		this.userFactory = userFactory;
		this.tokenFromRequest = tokenFromRequest;
		this.currentFlowId = currentFlowId;
		this.stepSettings = stepSettings;
		this.flowSession = flowSession;
		this.helpdeskLogger = helpdeskLogger;
		this.signingLogger = signingLogger;
	}

	@Override
	public StepResult initialize() {
		Optional<FlowContinuationToken> token = tokenFromRequest.get();
		if (token.isEmpty()) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
					"Expected flow continuation token hash in request header but found none.");
			return stepResultFactory().fail(FlowContinuationStepErrors.FLOW_CONTINUATION_NOT_ALLOWED).build();
		}
		// An absent result means the service holds no information for this token, and the step
		// fails the same way as when no token was sent.
		Optional<FlowContinuationInformation> continuationInfo = tokenService.get().resolveContinuationToken(token.get());
		if (continuationInfo.isEmpty()) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "No information found for provided token to continue flow.");
			return stepResultFactory().fail(FlowContinuationStepErrors.FLOW_CONTINUATION_NOT_ALLOWED).build();
		}

		FlowContinuationInformation info = continuationInfo.get();
		// The token may only continue the flow it was issued for. A token for another flow is
		// rejected even if it is valid in every other way.
		if (!info.targetFlowId().equals(currentFlowId.get())) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
					"The current flow ID does not match the one from the continuation token.");
			return stepResultFactory().fail(FlowContinuationStepErrors.FLOW_CONTINUATION_NOT_ALLOWED).build();
		}
		// isAfter is strict, so a token is still accepted at exactly validUntil. For example, with
		// validUntil at 12:00:00, a request at 12:00:00 passes and one at 12:00:01 fails as
		// expired.
		if (Instant.now().isAfter(info.validUntil())) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Not allowed to continue flow with ID %s because the token has expired."
					.formatted(info.targetFlowId().getFlowId()));
			return stepResultFactory().fail(FlowContinuationStepErrors.FLOW_CONTINUATION_TOKEN_EXPIRED).build();
		}

		// The user ID from the token is treated as a provided username, so lookup goes through the
		// normal identification service.
		IdentificationResult identifyResult = identificationService.get()
				.tryIdentify(ProvidedUsername.providedUsernameOf(info.userId().getValue()));
		// Only these four errors reject the continuation here. Any other outcome goes on, and the
		// later orElseThrow calls throw if the result carries no user identity.
		if (identifyResult.hasErrorIn(IdentificationResult.IdentificationFailure.IdentificationError.USER_NOT_FOUND,
				IdentificationResult.IdentificationFailure.IdentificationError.USERNAME_INVALID,
				IdentificationResult.IdentificationFailure.IdentificationError.CONCURRENT_ACCESS,
				IdentificationResult.IdentificationFailure.IdentificationError.DIFFERENT_USERNAME)) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Not allowed to continue flow with ID %s because the user %s could not be identified."
					.formatted(info.targetFlowId().getFlowId(), info.userId()));
			return stepResultFactory().fail(FlowContinuationStepErrors.USER_NOT_FOUND).build();
		}

		// Consumption happens before the restriction checks below, so a user rejected by those
		// checks still leaves the token either deleted or flagged.
		if (stepSettings.get().consumesToken()) {
			tokenService.get().deleteContinuationToken(info.tokenHash());
			LOG.debug("Successfully consumed flow continuation token.");
		} else {
			// The red flag together with the stored token hash is what
			// FlowContinuationTokenConsumptionStep looks for to delete the token later in the
			// flow.
			flowSession.get().raiseRedFlag(FLOW_CONTINUATION_TOKEN_NOT_CONSUMED_RED_FLAG);
			flowSession.get().flowAttributes().putOrMergeAttribute(info.tokenHash());
		}

		PublicSelfServiceUser user = userFactory.get().createPublicSelfServiceUser(identifyResult.getUserIdentity().orElseThrow());
		Optional<PublicSelfServiceRestriction.ViolationCode> violationToReport = user.getViolationToReport();
		// A violation that must be reported fails the step with an error named after the violation
		// code, not with the generic not-allowed error.
		if (violationToReport.isPresent()) {
			LOG.info("Rejecting flow continuation because of a public self-service restriction violation: " + violationToReport.get());
			return stepResultFactory().fail(stepError(violationToReport.get())).build();
		}
		// When self-service is not allowed but no violation is reported, the code assumes a
		// violation is present for the log, and orElseThrow throws if it is not.
		if (!user.isPublicSelfServiceAllowed()) {
			LOG.info("Rejecting flow continuation because of a public self-service restriction violation: "
					+ user.getViolationIfPresent().orElseThrow());
			return stepResultFactory().fail(FlowContinuationStepErrors.FLOW_CONTINUATION_NOT_ALLOWED).build();
		}

		helpdeskLogger.log(info.userId(), "Successfully identified user to continue flow.");
		signingLogger.log("Identified user %s - continuing flow with ID %s",
				LogUtil.quote(info.userId()), LogUtil.quote(info.targetFlowId().getFlowId()));

		UserIdentity identity = identifyResult.getUserIdentity().orElseThrow();
		return userIdentifiedSuccessResult(identity);
	}

	@Override
	public String getDescription() {
		return "Flow Continuation Step";
	}

	/**
	 * Turns a violation code into a step error whose name is the enum constant name, so each
	 * violation code yields its own error.
	 */
	private static StepError stepError(PublicSelfServiceRestriction.ViolationCode violationCode) {
		return DynamicStepError.dynamicStepError(violationCode.name());
	}

	/**
	 * These are the fixed failures of this step. Restriction violations use the dynamic errors
	 * from stepError instead.
	 */
	enum FlowContinuationStepErrors implements StepError {
		FLOW_CONTINUATION_NOT_ALLOWED, FLOW_CONTINUATION_TOKEN_EXPIRED, USER_NOT_FOUND
	}

}
