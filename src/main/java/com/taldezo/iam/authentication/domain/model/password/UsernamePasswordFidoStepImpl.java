/*
 * Runs one login step that accepts either a username and password or a FIDO passwordless assertion
 * on the same screen. The constructor builds a password delegate and a FIDO delegate, and both
 * read the same optional step session through stepSession(). initialize issues a FIDO challenge
 * and stores it in that session. checkPassword and verify first record which path was taken, then
 * delegate. On failure they resend the stored challenge so the client can try again, and on
 * success they add the configured tags. Any method that reaches stepSession() needs a present
 * session, or orElseThrow throws NoSuchElementException.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordFidoStepConfig;
import com.taldezo.iam.authentication.domain.model.fido.FidoPasswordlessAuthenticationStepImpl;
import com.taldezo.iam.authentication.domain.service.password.UsernamePasswordAuthenticationStepService;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.e2ee.PublicE2eEncryptionInformation;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationService;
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
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoLoginLogger;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Joiner;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

@LogicForConfig(UsernamePasswordFidoStepConfig.class)
public final class UsernamePasswordFidoStepImpl implements UsernamePasswordFidoStep {

	/**
	 * Key under which every result that offers a FIDO challenge carries it, both from initialize
	 * and from the failure paths of checkPassword and verify.
	 */
	private static final String FIDO_CHALLENGE_ATTRIBUTE = "fidoChallenge";

	/**
	 * Each Provider is resolved on every get(), so the session and settings are looked up at call
	 * time, not fixed at construction. The Optional is empty when no step session exists.
	 */
	private final Provider<Optional<UsernamePasswordFidoStepSession>> stepSession;
	private final Provider<ConditionalFidoSettings> conditionalFidoSettings;
	private final Provider<UsernamePasswordAuthenticationService> passwordAuthService;
	private final Provider<FidoAuthenticationService> fidoAuthService;
	private final Provider<TagFactory> tagFactory;
	private final Provider<SigningLogger> signingLogger;

	private final UsernamePasswordAuthenticationStepImpl passwordAuthStep;
	private final FidoPasswordlessAuthenticationStepImpl fidoStep;

	@Inject
	@Builder
	public UsernamePasswordFidoStepImpl(@NonNull Provider<UsernamePasswordAuthenticationService> authenticationService,
										@NonNull Provider<IdentityProvidingService> identificationService,
										@NonNull Provider<UserDependentFlowSession> flowSession,
										@NonNull Provider<Optional<UsernamePasswordFidoStepSession>> stepSession,
										@NonNull Provider<HelpdeskLogger> helpdeskLogger,
										@NonNull Provider<UsernamePasswordAuthenticationStepService> passwordAuthStepService,
										@NonNull Provider<ConditionalFidoSettings> conditionalFidoSettings,
										@NonNull Provider<FidoAuthenticationService> fidoService,
										@NonNull Provider<FidoUserRepository> userRepository,
										@NonNull Provider<FidoRelyingPartyId> relyingPartyId,
										@NonNull Provider<FidoCheckingStep.FidoStepActions> stepActions,
										@NonNull Provider<FidoCheckingStep.FidoStepErrors> stepErrors,
										@NonNull Provider<FlowAttributeRepository> flowAttributes,
										@NonNull Provider<FidoLoginLogger> fidoLoginLogger,
										@NonNull Provider<SigningLogger> signingLogger,
										@NonNull Provider<TagFactory> tagFactory) {
		// The delegate gets this::stepSession and lambdas instead of values, so it sees the
		// current session, the current default method and whatever result factory the session
		// reports as active when it builds a result.
		this.passwordAuthStep = UsernamePasswordAuthenticationStepImpl.builder()
																	  .authenticationService(authenticationService)
																	  .identificationService(identificationService)
																	  .flowSession(flowSession)
																	  .stepSession(this::stepSession)
																	  .authMethod(this::defaultAuthMethod)
																	  .helpdeskLogger(helpdeskLogger)
																	  .stepResultFactory(() -> stepSession().getActiveStepResultFactory())
																	  .stepService(passwordAuthStepService)
																	  .build();
		// The FIDO delegate is given the same session supplier as the password delegate, so both
		// read and write one shared session, including the stored challenge.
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
		// The delegates' suppliers read these fields only when invoked, which happens after the
		// constructor has assigned them.
		this.passwordAuthService = authenticationService;
		this.fidoAuthService = fidoService;
		this.stepSession = stepSession;
		this.conditionalFidoSettings = conditionalFidoSettings;
		this.signingLogger = signingLogger;
		this.tagFactory = tagFactory;
	}

	/**
	 * Read from the settings on each call, so the password delegate reports whatever default is
	 * configured at that moment.
	 */
	private AuthenticationMethod defaultAuthMethod () {
		return conditionalFidoSettings.get().defaultAuthMethod();
	}

	@Override
	public AuthenticationStepResult initialize() {
		// The step stays on the same screen and waits for either a password or a FIDO assertion.
		// The factory comes from the session, or falls back to the PASSWORD factor when there is
		// none.
		AuthenticationStepResultBuilder builder = stepResultFactory()
				.stay(UsernamePasswordFidoStepActions.PASSWORD_OR_FIDO_REQUIRED);

		// The public encryption details are attached only when the session holds an end-to-end
		// encryption session; otherwise the attribute is left out.
		Optional<PublicE2eEncryptionInformation> e2eEncryptionInformation = publicE2eEncryptionInformation(stepSession());
		e2eEncryptionInformation.ifPresent(e2eeInformation -> builder.addAdditionalAttribute("e2eEncryptionInformation", e2eeInformation));

		// a challenge is always offered so the client can use conditional FIDO UI alongside the password form
		return withFidoChallengeAttribute(builder, generateChallengeForPasswordless());
	}

	@Override
	public AuthenticationStepResult checkPassword(String providedUsername, Password password) {
		// The password path is recorded before delegating, so the session's active result and
		// factory reflect it while the delegate builds its result.
		stepSession().startPasswordAuthentication();

		AuthenticationStepResult stepResult = passwordAuthStep.checkPassword(providedUsername, password);
		// A failed password check resends the challenge saved by initialize rather than generating
		// a new one, so the conditional FIDO prompt stays usable.
		if (stepResult.isFailure()) {
			return withFidoChallengeAttribute(stepResult.toBuilder(), stepSession().getChallenge());
		}

		// Primary tags apply only to a successful password check. A result that is neither a
		// success nor a failure passes through unchanged.
		return withOutcomeSpecificSuccessTags(stepResult,
				conditionalFidoSettings.get().primaryTagsOnSuccess());
	}

	/**
	 * Mirrors checkPassword for the FIDO path: it marks FIDO as active, delegates, resends the
	 * stored challenge on failure and adds the FIDO-specific tags on success.
	 */
	public AuthenticationStepResult verify(FidoAuthenticatorUnverifiedAssertionResponse authenticatorResponse) {
		stepSession().startFidoAuthentication();

		AuthenticationStepResult stepResult = fidoStep.verify(authenticatorResponse);
		if (stepResult.isFailure()) {
			return withFidoChallengeAttribute(stepResult.toBuilder(), stepSession().getChallenge());
		}

		return withOutcomeSpecificSuccessTags(stepResult,
				conditionalFidoSettings.get().tagsOnFidoAuthSuccess());
	}

	/**
	 * Delegated as-is: this does not mark a path in the session and does not reattach the
	 * challenge.
	 */
	public AuthenticationStepResult reportClientFailure(FidoClientFailure failure) {
		return fidoStep.reportClientFailure(failure);
	}

	/**
	 * Example: with a session whose active result is FIDO, the result is FIDO. With no session, or
	 * with any other active result, the result is the configured default method.
	 */
	public AuthenticationMethod getAuthenticationMethod() {
		// FIDO only if the FIDO path was taken, otherwise the configured default method
		return stepSession.get()
						  .map(UsernamePasswordFidoStepSession::getActiveStepResult)
						  .filter(activeStep -> activeStep == ActiveFidoPasswordStepResult.FIDO)
						  .<AuthenticationMethod>map(activeStep -> KnownAuthenticationMethods.FIDO)
						  .orElseGet(() -> conditionalFidoSettings.get().defaultAuthMethod());
	}

	@Override
	public Optional<StepSession> createSession() {
		// The encryption session may be empty, but a step session is always returned, so later
		// stepSession() calls can succeed.
		Optional<E2eEncryptionSession> e2eEncryptionSession = passwordAuthService.get().createNewE2eEncryptionSession();
		return Optional.of(new UsernamePasswordFidoStepSession(e2eEncryptionSession));
	}

	public String getDescription() {
		return "Username/Password with FIDO Conditional UI Step";
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// Unlike stepSession(), this never throws. With no session it builds a PASSWORD-factor
		// factory.
		return stepSession.get()
						  .map(UsernamePasswordFidoStepSession::getActiveStepResultFactory)
						  .orElseGet(() -> AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.PASSWORD));
	}

	private FidoPublicKeyCredentialRequestOptions generateChallengeForPasswordless() {
		// The challenge is saved in the session so that later failures can resend exactly this
		// one.
		FidoPublicKeyCredentialRequestOptions challenge = fidoAuthService.get().generateChallengeForPasswordless();
		stepSession().saveChallenge(challenge);
		return challenge;
	}

	private UsernamePasswordFidoStepSession stepSession() {
		// Throws when no step session is present, so the public methods that use it require
		// createSession to have produced one.
		return stepSession.get().orElseThrow();
	}

	private AuthenticationStepResult withFidoChallengeAttribute(AuthenticationStepResultBuilder stepResultBuilder,
																FidoPublicKeyCredentialRequestOptions challenge) {
		// The challenge is converted with asAdditionalAttribute and attached under the fixed key
		// before the result is built.
		return stepResultBuilder.addAdditionalAttribute(FIDO_CHALLENGE_ATTRIBUTE,
				challenge.asAdditionalAttribute())
				.build();
	}

	/**
	 * Yields empty when the session has no encryption session; otherwise it exposes only its
	 * public information.
	 */
	private static Optional<PublicE2eEncryptionInformation> publicE2eEncryptionInformation(E2eEncryptionStepSession e2eEncryptionStepSession) {
		return e2eEncryptionStepSession.getE2eEncryptionSession().map(E2eEncryptionSession::getPublicEncryptionInformation);
	}

	private AuthenticationStepResult withOutcomeSpecificSuccessTags(AuthenticationStepResult stepResult,
																	List<TagConfig> successTags) {
		// Only successful results get tags. If the configured tag list produces an empty set, the
		// original result is returned untouched and nothing is logged.
		if (stepResult.isSuccess()) {
			Set<Tag> tagsToAdd = tagFactory.get().initTags(successTags);
			if (tagsToAdd.isEmpty()) {
				return stepResult;
			}

			// Tags are joined with ", " for the signing log before they are added to a rebuilt
			// copy of the result.
			signingLogger.get().log("Adding tags to successful step result: " + Joiner.on(", ").join(tagsToAdd));

			return stepResult
					.toBuilder()
					.addObtainedTags(tagsToAdd)
					.build();
		}
		// Failures and other non-success outcomes are returned exactly as given.
		return stepResult;
	}
}
