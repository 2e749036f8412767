/*
 * Lets a user either type a username or sign in passwordless with FIDO on one step, by composing a
 * username-identifying step and a FIDO passwordless step built in the constructor. initialize
 * creates a FIDO challenge, saves it in the step session and returns it as an additional
 * attribute. identifyUser and verify each update the session before delegating, and on failure
 * re-attach the saved challenge so the client can still try FIDO. On success, the configured tags
 * for the path taken are added. Most paths need a step session, since the private accessor throws
 * when none exists; the session also supplies the active result factory and decides the reported
 * authentication method.
 */
package com.taldezo.iam.authentication.domain.model.identification;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.application.configuration.identification.UserIdentifyingFidoStepConfig;
import com.taldezo.iam.authentication.domain.model.fido.FidoPasswordlessAuthenticationStepImpl;
import com.taldezo.iam.authentication.domain.model.password.ConditionalFidoSettings;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.domain.service.fido.FidoAuthenticationService;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLogger;
import com.taldezo.iam.flow.shared.domain.model.identification.UserIdentifyingStepImpl;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Joiner;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.List;
import java.util.Optional;
import java.util.Set;

@LogicForConfig(UserIdentifyingFidoStepConfig.class)
public final class UserIdentifyingFidoStepImpl implements UserIdentifyingFidoStep {
	/**
	 * Key under which the challenge travels in a result's additional attributes.
	 */
	private static final String FIDO_CHALLENGE_ATTRIBUTE = "fidoChallenge";

	/**
	 * Empty when no session exists; stepResultFactory and getAuthenticationMethod tolerate that,
	 * while every path through the private stepSession() accessor throws.
	 */
	private final Provider<Optional<UserIdentifyingFidoStepSession>> stepSession;
	private final Provider<ConditionalFidoSettings> conditionalFidoSettings;
	private final Provider<FidoAuthenticationService> fidoAuthService;
	private final Provider<SigningLogger> signingLogger;
	private final Provider<TagFactory> tagFactory;
	private final UserIdentifyingStepImpl userIdentifyingStep;
	private final FidoPasswordlessAuthenticationStepImpl fidoStep;

	@Inject
	@Builder
	public UserIdentifyingFidoStepImpl(Provider<IdentityProvidingService> identificationService,
	                                   Provider<SigningLogger> signingLogger,
	                                   Provider<HelpdeskLogger> helpdeskLogger,
	                                   Provider<TagFactory> tagFactory,
	                                   Provider<Optional<UserIdentifyingFidoStepSession>> stepSession,
	                                   Provider<ConditionalFidoSettings> conditionalFidoSettings,
	                                   Provider<FidoAuthenticationService> fidoService,
	                                   Provider<FidoUserRepository> userRepository,
	                                   Provider<FidoRelyingPartyId> relyingPartyId,
	                                   Provider<FidoStepActions> stepActions,
	                                   Provider<FidoStepErrors> stepErrors,
	                                   Provider<FlowAttributeRepository> flowAttributes,
	                                   Provider<FidoLoginLogger> fidoLoginLogger) {
		// The username delegate only needs the identification service and the two loggers; its
		// results are converted by this class.
		this.userIdentifyingStep = UserIdentifyingStepImpl.builder()
						   				   .identificationService(identificationService)
										   .signingLogger(signingLogger)
										   .helpdeskLogger(helpdeskLogger)
										   .build();

		this.fidoStep = FidoPasswordlessAuthenticationStepImpl.builder()
								.identificationService(identificationService)
								.stepSession(this::stepSession)
								.service(fidoService)
								.userRepository(userRepository)
								.relyingPartyId(relyingPartyId)
								.stepActions(stepActions)
								.stepErrors(stepErrors)
								.flowAttributes(flowAttributes)
								.logger(fidoLoginLogger)
								.build();

		this.signingLogger = signingLogger;
		this.tagFactory = tagFactory;
		this.fidoAuthService = fidoService;
		this.stepSession = stepSession;
		this.conditionalFidoSettings = conditionalFidoSettings;
	}

	@Override
	public AuthenticationStepResult initialize() {
		var builder = stepResultFactory().stay(UserIdentifyingFidoStepAction.USERNAME_OR_FIDO_REQUIRED);
		// A new challenge is generated and stored on every initialize; later failures resend this
		// stored one instead of generating another.
		var challenge = generateChallengeForPasswordless();
		return withFidoChallengeAttribute(builder, challenge);
	}

	@Override
	public AuthenticationStepResult identifyUser(String providedUsername) {
		// Runs before delegation, so the session is updated before stepResultFactory() reads it to
		// build this result.
		stepSession().startUsernameIdentification();

		// The delegate returns a plain StepResult, which is rebuilt through this step's active
		// factory as an AuthenticationStepResult.
		var stepResult = toAuthenticationStepResult(userIdentifyingStep.identifyUser(providedUsername));
		if (stepResult.isFailure()) {
			// failures carry the saved FIDO challenge again
			return withFidoChallengeAttribute(stepResult.toBuilder(), stepSession().getChallenge());
		}
		// The username path uses primaryTagsOnSuccess, while verify uses tagsOnFidoAuthSuccess.
		return withOutcomeSpecificSuccessTags(stepResult, conditionalFidoSettings.get().primaryTagsOnSuccess());
	}

	public AuthenticationStepResult verify(FidoAuthenticatorUnverifiedAssertionResponse authenticatorResponse) {
		// Same ordering as identifyUser: the session is updated before the FIDO step builds its
		// result.
		stepSession().startFidoAuthentication();

		// Already an AuthenticationStepResult, so no conversion is needed.
		var stepResult = fidoStep.verify(authenticatorResponse);
		if (stepResult.isFailure()) {
			// failures carry the saved FIDO challenge again
			return withFidoChallengeAttribute(stepResult.toBuilder(), stepSession().getChallenge());
		}
		return withOutcomeSpecificSuccessTags(stepResult, conditionalFidoSettings.get().tagsOnFidoAuthSuccess());
	}

	public AuthenticationStepResult reportClientFailure(FidoClientFailure failure) {
		// Forwarded as is, without re-attaching the challenge and without success tags.
		return fidoStep.reportClientFailure(failure);
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// Without a session, results fall back to a factory for the USERNAME factor.
		return stepSession.get().map(UserIdentifyingFidoStepSession::getActiveStepResultFactory)
							   .orElseGet(() -> AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.USERNAME));
	}

	public AuthenticationMethod getAuthenticationMethod() {
		// FIDO is reported only when a session exists and its active result is FIDO; the username
		// path and a missing session both give UNSPECIFIED.
		return stepSession.get()
					   .filter(stepSession -> stepSession.getActiveStepResult() == ActiveFidoUserIdentifyingStepResult.FIDO)
					   .map(stepSession -> KnownAuthenticationMethods.FIDO)
					   .orElse(KnownAuthenticationMethods.UNSPECIFIED);
	}

	public Optional<StepSession> createSession() {
		// Each call returns a fresh session with no saved challenge.
		return Optional.of(new UserIdentifyingFidoStepSession());
	}

	public String getDescription() {
		return "User Identifying Step with FIDO Authentication";
	}

	private UserIdentifyingFidoStepSession stepSession() {
		// Throws NoSuchElementException when no session exists, so callers of this accessor need
		// one to have been created.
		return stepSession.get().orElseThrow();
	}

	private AuthenticationStepResult withFidoChallengeAttribute(AuthenticationStepResultBuilder stepResultBuilder, FidoPublicKeyCredentialRequestOptions challenge) {
		// The challenge is converted to its attribute form and stored under
		// FIDO_CHALLENGE_ATTRIBUTE on the built result.
		return stepResultBuilder.addAdditionalAttribute(FIDO_CHALLENGE_ATTRIBUTE, challenge.asAdditionalAttribute()).build();
	}

	private FidoPublicKeyCredentialRequestOptions generateChallengeForPasswordless() {
		var challenge = fidoAuthService.get().generateChallengeForPasswordless();
		// Saved before returning so a later failure in identifyUser or verify can send it again.
		stepSession().saveChallenge(challenge);
		return challenge;
	}

	private AuthenticationStepResult withOutcomeSpecificSuccessTags(AuthenticationStepResult stepResult, List<TagConfig> successTags) {
		// Any result that is not a success is returned untouched.
		if (stepResult.isSuccess()) {
			Set<Tag> tagsToAdd = tagFactory.get().initTags(successTags);

			// When the configured tags produce an empty set, the result is returned unchanged and
			// nothing is logged.
			if (tagsToAdd.isEmpty()) {
				return  stepResult;
			}

			// Tags are joined with ", ", so two tags A and B log as "A, B".
			signingLogger.get().log("Adding tags to successful step result: " + Joiner.on(", ").join(tagsToAdd));
			return stepResult.toBuilder().addObtainedTags(tagsToAdd).build();
		}
		return stepResult;
	}

	private AuthenticationStepResult toAuthenticationStepResult(StepResult stepResult) {
		// Uses whichever factory the session holds when this is called, so the session update must
		// come first.
		return stepResultFactory().asAuthenticationStepResult(stepResult).build();
	}
}
