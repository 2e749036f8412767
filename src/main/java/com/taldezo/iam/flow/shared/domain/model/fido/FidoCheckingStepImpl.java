/*
 * Checks a FIDO WebAuthn assertion in stages that share one step session. initialize fails early
 * if the user has no eligible credentials; otherwise it loads the FIDO user, generates request
 * options, stores both in the session and returns them as an additional attribute.
 * retrieveAuthenticationChallenge returns the stored options and then waits for an assertion.
 * verify checks the response against the stored challenge and user, logs the outcome and, on
 * success, records the credential's auth token ID as a flow attribute. initialize must therefore
 * run before the other two calls, since they read what it stored.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.factor.domain.model.fido.FidoApprovalData;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthTokenId;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.factor.domain.service.fido.FidoAuthenticationService;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonFidoCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdAttribute;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * This is a helper step that verifies a FIDO assertion response in the context of the FIDO WebAuthn browser API.
 * The step is split up into two so that the public key credential request options can be sent to the browser between them.
 */
@LogicForConfig(CommonFidoCheckingStepConfig.class)
public final class FidoCheckingStepImpl implements FidoCheckingStepWithRetrieve {

	/**
	 * Key under which initialize attaches the generated request options to the step result.
	 */
	private static final String FIDO_CHALLENGE_ATTRIBUTE = "fidoChallenge";

	private final Provider<FidoCheckingStepSession> stepSession;
	private final Provider<FidoAuthenticationService> service;
	private final Provider<FidoUserRepository> userRepository;
	private final Provider<PrincipalInfo> user;
	private final Provider<FidoRelyingPartyId> relyingPartyId;
	private final Provider<FidoStepActions> stepActions;
	private final Provider<FidoStepErrors> stepErrors;
	private final Provider<FidoLoginLogger> logger;
	private final Provider<FlowAttributeRepository> flowAttributes;
	/**
	 * When approval data is present, challenges are generated with it and signed verification
	 * logging becomes possible.
	 */
	private final Provider<Optional<FidoApprovalData>> approvalData;
	private final Provider<FidoTransactionApprovalStepSettings> approvalStepSettings;
	private final SigningLogger signingLogger;

	@Inject
	public FidoCheckingStepImpl(
		@NonNull Provider<FidoCheckingStepSession> stepSession,
		@NonNull Provider<FidoUserRepository> userRepository,
		@NonNull Provider<FidoAuthenticationService> service,
		@NonNull Provider<PrincipalInfo> user,
		@NonNull Provider<FidoRelyingPartyId> relyingPartyId,
		@NonNull Provider<FidoStepActions> stepActions,
		@NonNull Provider<FidoStepErrors> stepErrors,
		@NonNull Provider<FidoLoginLogger> logger,
		@NonNull Provider<FlowAttributeRepository> flowAttributes,
		@NonNull Provider<Optional<FidoApprovalData>> approvalData,
		@NonNull Provider<FidoTransactionApprovalStepSettings> settings,
		@NonNull SigningLogger signingLogger) {

		this.stepSession = stepSession;
		this.userRepository = userRepository;
		this.service = service;
		this.user = user;
		this.relyingPartyId = relyingPartyId;
		this.stepActions = stepActions;
		this.stepErrors = stepErrors;
		this.logger = logger;
		this.flowAttributes = flowAttributes;
		this.approvalData = approvalData;
		this.approvalStepSettings = settings;
		this.signingLogger = signingLogger;
	}

	@Override
	public AuthenticationMethod getAuthenticationMethod() {
		return KnownAuthenticationMethods.FIDO;
	}

	@Override
	public AuthenticationStepResult initialize() {
		// With no eligible credentials, the step fails with NO_VALID_TOKEN before any FIDO user
		// lookup or session write happens.
		if (!service.get().hasEligibleFidoCredentials(userId())) {
			return stepResultFactory().fail(AuthenticationFlowStep.GeneralAuthenticationStepError.NO_VALID_TOKEN).build();
		}

		FidoPublicKeyCredentialRequestOptions challenge = generateChallenge();
		return stepResultFactory()
			.stay(stepActions.get().challengeRetrievalRequired())
			.addAdditionalAttribute(FIDO_CHALLENGE_ATTRIBUTE, challenge.asAdditionalAttribute())
			.build();
	}

	/**
	 * The session starts empty; the user and challenge are only filled in by initialize.
	 */
	public Optional<StepSession> createSession() {
		return Optional.of(FidoCheckingStepSession.emptySession());
	}

	@Override
	public AuthenticationStepResult retrieveAuthenticationChallenge() {
		// The options are read back from the session, not regenerated, so the browser signs
		// exactly the challenge that verify will check.
		return stepResultFactory()
				.stay(stepActions.get().assertionResponseRequired())
				.resultData(new FidoPublicKeyCredentialRequestOptionData(stepSession.get().getChallenge()))
				.build();
	}

	private Optional<FidoAuthTokenId> fidoCredentialFromAuthTokenId() {
		// The result is empty when no auth token ID attribute exists or when its value does not
		// parse as a FIDO token ID.
		return flowAttributes.get()
				.tryGetAttribute(AuthTokenIdAttribute.class)
				.map(AuthTokenIdAttribute::getAuthTokenId)
				.flatMap(FidoAuthTokenId::parse);
	}

	private FidoUserPrincipal retrieveFidoUser() {
		FidoUserPrincipal fidoUser = userRepository
				.get()
				.findBy(relyingPartyId.get(), userId())
				.orElseThrow(() -> new FailureException(
						String.format("No existing FIDO user with relying party ID %s and IAM user %s", relyingPartyId.get()
								.getId(), userId())));
		// The user is stored in the session because verify reads it from there instead of looking
		// it up again.
		stepSession.get().saveUser(fidoUser);
		return fidoUser;
	}

	/**
	 * A successful login is associated with a challenge. Generate one.
	 */
	private FidoPublicKeyCredentialRequestOptions generateChallenge() {
		FidoUserPrincipal fidoUser = retrieveFidoUser();
		FidoPublicKeyCredentialRequestOptions challenge = approvalData.get().map(data -> service.get()
						.generateChallengeWithApprovalData(fidoUser, data, fidoCredentialFromAuthTokenId())
				)
				.orElse(service.get().generateChallenge(fidoUser));
		// The challenge is stored for retrieveAuthenticationChallenge, verify and the
		// approval-logging nonce check.
		stepSession.get().saveChallenge(challenge);
		return challenge;
	}

	@Override
	public AuthenticationStepResult verify(FidoAuthenticatorUnverifiedAssertionResponse authenticatorResponse) {
		// Throws NoSuchElementException if initialize never stored a user in this session.
		FidoUserPrincipal fidoUser = stepSession.get().getFidoUser().orElseThrow();
		Result<FidoRegisteredCredential, FidoRelyingParty.FidoAuthenticationVerificationErrorCode> result = service.get()
				.verifyFidoResponse(stepSession.get().getChallenge(), fidoUser, authenticatorResponse);

		// Approval data is logged only for a successful verification, and before the success log
		// entry and flow attribute are written.
		if (!result.isFailure() && shouldLogApprovalParameters()) {
			logCryptographicallyVerifiableFidoApprovalData(authenticatorResponse, result);
		}

		// On failure, the relying party's error code is translated into one of this step's
		// configured errors.
		if (result.isFailure()) {
			logger.get().logAuthenticationFailure(fidoUser, authenticatorResponse);
			return stepResultFactory()
					.fail(FidoStepErrorMapper.mapError(result.getFailure(), stepErrors.get()))
					.build();
		}

		logger.get().logAuthenticationSuccess(result.get());
		FidoRegisteredCredential fidoRegisteredCredential = result.get();
		// The verified credential's ID is stored as an auth token ID flow attribute, which
		// fidoCredentialFromAuthTokenId reads when a later challenge is generated with approval
		// data.
		flowAttributes.get().putOrMergeAttribute(
				AuthTokenIdFlowSessionAttribute.authTokenIdFlowSessionAttribute(
						FidoAuthTokenId.fidoAuthTokenId(fidoRegisteredCredential.getId()).formatAsString()));
		return stepResultFactory().success().build();
	}

	@Override
	public AuthenticationStepResult reportClientFailure(FidoClientFailure failure) {
		logger.get().logClientFailure(userId(), failure.message());
		// Client-reported failures fail the step but are marked as not being a failed factor.
		return stepResultFactory()
				.fail(FidoStepErrorMapper.mapError(failure.reason(), stepErrors.get()))
				.isFailedFactor(false)
				.build();
	}

	private UserId userId() {
		// Throws NoSuchElementException when the principal has no known identity.
		return user.get().getKnownIdentity().orElseThrow().id();
	}

	public String getDescription() {
		return "FIDO Checking Step";
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// Every result from this step is tagged with the CRAM_FIDO factor detail.
		return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.CRAM_FIDO);
	}

	private boolean shouldLogApprovalParameters() {
		// Both conditions must hold: the verification-logging setting must be on and the stored
		// challenge must carry a nonce.
		return approvalStepSettings.get().verificationLogging && stepSession.get().getChallenge().getChallenge().getNonce().isPresent();
	}

	private void logCryptographicallyVerifiableFidoApprovalData(FidoAuthenticatorUnverifiedAssertionResponse authenticatorResponse,
																Result<FidoRegisteredCredential, FidoRelyingParty.FidoAuthenticationVerificationErrorCode> result) {

		// The map bundles the nonce, approval JSON, authenticator data, client data JSON,
		// signature and public key, which together allow the signed approval to be checked again.
		// Map.of throws NullPointerException if any of these values is null.
		Map<String, String> map = Map.of(
				"N", stepSession.get().getChallenge().getChallenge().getNonce().orElseThrow(),
				"T", approvalData.get().orElseThrow().getApprovalDataAsJson(),
				"CAD", authenticatorResponse.getAuthenticatorData(),
				"CCD", authenticatorResponse.getClientDataJson(),
				"S", authenticatorResponse.getSignature(),
				"P", result.get().getPublicKey().base64Url()
		);
		// The map is serialized as JSON inside a single signing-log entry.
		signingLogger.log(String.format("FIDO Dynamic Linking Verification Data: %s", JsonCoding.toJson(map)));
	}

	@Value
	@Builder
	public static class FidoTransactionApprovalStepSettings {
		/**
		 * Enables the signed approval-data log written after a successful verify.
		 */
		boolean verificationLogging;
	}
}
