/*
 * Runs an OAuth 2.0 authorization-code login against an external provider and turns its outcome
 * into an authentication step result. initialize creates a client session in the step session and
 * returns the authorization URI, or asks the client to fetch it through buildAuthorizationRequest.
 * verifyAuthorizationResponse parses the callback query, exchanges it through the communicator for
 * a credential and identifies the user. An unknown user is either asked to confirm
 * auto-registration, which acknowledge then performs, or the flow gets a missing-account-link red
 * flag. On success, credential data goes into the flow session, an optional logout URI into the
 * user session, and signing and helpdesk logs are written.
 */
package com.taldezo.iam.oauth2.domain.model.sso;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult.IdentificationFailure;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.QueryString;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.acknowledgemessage.AcknowledgeMessageId;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.oauth2.application.configuration.OAuth2SsoStepConfig;
import com.taldezo.iam.oauth2.domain.model.OAuth2Language;
import com.taldezo.iam.oauth2.domain.model.accountlinking.OAuth2MissingAccountLinkFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2AuthorizationErrorResponse;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2AuthorizationResponse;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2AuthorizationSuccessResponse;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSession;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ParseException;
import com.taldezo.iam.oauth2.domain.model.client.OpenIDConnectCredential;
import com.taldezo.iam.oauth2.domain.model.client.communication.LogoutPropagationAttribute;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientCommunicator;
import com.taldezo.iam.oauth2.domain.model.oauth2.session.OAuth2CredentialAuthenticationFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.service.AutoRegisteredUser;
import com.taldezo.iam.oauth2.domain.service.OAuth2AccountRegistrationService;
import com.taldezo.iam.oauth2.domain.service.OAuth2SsoIdentificationService;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkAccountInfoProvider;
import com.taldezo.iam.oauth2.domain.service.logout.LogoutPropagationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep.UserIdentifyingStepAction.USERNAME_REQUIRED;
import static com.taldezo.iam.common.domain.model.accountlink.AccountSub.accountSub;
import static com.taldezo.iam.flow.shared.domain.model.step.acknowledgemessage.AcknowledgeMessageStep.AcknowledgeMessageStepActions.MESSAGE_ACKNOWLEDGMENT_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.step.oauth2.OAuth2AuthorizationVerifyingFlowStep.OAuth2AuthorizationVerifyingFlowStepAction.OAUTH2_CLIENT_AUTHORIZATION_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.step.oauth2.OAuth2AuthorizationVerifyingFlowStep.OAuth2AuthorizationVerifyingFlowStepAction.OAUTH2_CLIENT_AUTHORIZATION_URI_RETRIEVAL_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.step.oauth2.OAuth2AuthorizationVerifyingFlowStep.OAuth2AuthorizationVerifyingFlowStepError.OAUTH2_CLIENT_AUTHORIZATION_FAILED;

/**
 * Flow step implementation for authentication using an OAuth 2.0 client as an
 * external Identity Provider.
 */
@LogicForConfig(OAuth2SsoStepConfig.class)
public final class OAuth2SsoStepImpl implements OAuth2SsoStep, IdentityProvidingFlowStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2SsoStepImpl.class);

	/**
	 * Holds the client session and any credential waiting for registration; resolved through get()
	 * at each use instead of being captured once.
	 */
	private final Provider<OAuth2SsoStepSession> stepSession;
	private final Provider<FlowSession> flowSession;
	private final OAuth2SsoIdentificationService oAuth2SsoIdentificationService;
	/**
	 * When present, unknown users are offered auto-registration; this is checked before
	 * missingAccountLinkRedFlag, so it wins when both are configured.
	 */
	private final Optional<OAuth2AccountRegistrationService> registrationService;
	private final AccountLinkAccountInfoProvider accountInfoProvider;
	private final Provider<UserSession> userSession;
	private final ProviderId providerId;
	private final CurrentLocale locale;
	private final AuthenticationMethod authMethod;
	private final OAuth2ClientCommunicator communicator;
	private final HelpdeskLogger helpdeskLogger;
	private final SigningLogger signingLogger;
	/**
	 * Only consulted when present and enabled; in that case every successful identification must
	 * carry an OpenID Connect credential.
	 */
	private final Optional<LogoutPropagationService> logoutPropagationService;
	/**
	 * Optional id sent as the messageId attribute with the registration confirmation prompt.
	 */
	private final Optional<AcknowledgeMessageId> messageId;
	/**
	 * Raised on the flow session for unknown users when no registration service is configured.
	 */
	private final Optional<RedFlag> missingAccountLinkRedFlag;

	/**
	 * Serves both injection and the Lombok builder; nothing is null-checked, so the Optional
	 * arguments must be non-null Optionals, or later isPresent calls fail.
	 */
	@Inject
	@Builder
	public OAuth2SsoStepImpl(
			final Provider<OAuth2SsoStepSession> stepSession,
			final Provider<FlowSession> flowSession,
			final OAuth2SsoIdentificationService oAuth2SsoIdentificationService,
			@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
			final Optional<OAuth2AccountRegistrationService> registrationService,
			final AccountLinkAccountInfoProvider accountInfoProvider,
			final Provider<UserSession> userSession,
			final ProviderId providerId,
			final CurrentLocale locale,
			final AuthenticationMethod authMethod,
			final OAuth2ClientCommunicator communicator,
			final HelpdeskLogger helpdeskLogger,
			final SigningLogger signingLogger,
			@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
			final Optional<LogoutPropagationService> logoutPropagationService,
			@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
			final Optional<AcknowledgeMessageId> messageId,
			final Optional<RedFlag> missingAccountLinkRedFlag) {
		this.stepSession = stepSession;
		this.flowSession = flowSession;
		this.accountInfoProvider = accountInfoProvider;
		this.userSession = userSession;
		this.oAuth2SsoIdentificationService = oAuth2SsoIdentificationService;
		this.registrationService = registrationService;
		this.providerId = providerId;
		this.locale = locale;
		this.authMethod = authMethod;
		this.communicator = communicator;
		this.helpdeskLogger = helpdeskLogger;
		this.signingLogger = signingLogger;
		this.logoutPropagationService = logoutPropagationService;
		this.messageId = messageId;
		this.missingAccountLinkRedFlag = missingAccountLinkRedFlag;
	}

	@Override
	public AuthenticationStepResult initialize() {
		// A new client session replaces any earlier one in the step session, so restarting the
		// step discards previous handshake state.
		OAuth2ClientSession clientSession = new OAuth2ClientSession(providerId);
		// store client session attributes
		stepSession.get().setClientSession(clientSession);

		LOG.debug(String.format("Starting OAuth 2.0 handshake for provider %s", LogUtil.quote(providerId.id())));

		// When the communicator needs a fresh request on each access, no URI is embedded here; the
		// client must call buildAuthorizationRequest to get one.
		if (communicator.needsFreshAuthzRequestOnAccess()) {
			return stepResultFactory().stay(
							OAUTH2_CLIENT_AUTHORIZATION_URI_RETRIEVAL_REQUIRED)
					.build();
		}

		// Reads back the client session stored just above and embeds the built URI as the
		// authorizationRequestUri attribute.
		return stepResultFactory()
				.stay(OAUTH2_CLIENT_AUTHORIZATION_REQUIRED)
				.addAdditionalAttribute("authorizationRequestUri", buildAuthzCodeRequestUrl(stepSession.get().getClientSession().orElseThrow()))
				.build();
	}

	@Override
	public StepResult buildAuthorizationRequest() {
		try {
			// Picks the same stay action as initialize, so repeated URI requests keep the flow in
			// the same state.
			AuthenticationStepResultBuilder self = stepResultFactory()
					.stay(communicator.needsFreshAuthzRequestOnAccess() ? OAUTH2_CLIENT_AUTHORIZATION_URI_RETRIEVAL_REQUIRED : OAUTH2_CLIENT_AUTHORIZATION_REQUIRED);
			// Expects initialize to have stored a client session; only FailureException is turned
			// into an internal error below.
			return self.resultData(new OAuth2AuthorizationUri(buildAuthzCodeRequestUrl(stepSession.get().getClientSession().orElseThrow())))
					.build();
		} catch (FailureException e) {
			LOG.info("Failed to build authorization request: " + e.getMessage());
			// A FailureException while building the request becomes an internal error instead of
			// an authorization failure.
			return stepResultFactory().internalError().build();
		}
	}

	public Optional<StepSession> createSession() {
		// Each step starts with an empty step session; the client session is only added by
		// initialize.
		return Optional.of(new OAuth2SsoStepSession());
	}

	public AuthenticationMethod getAuthenticationMethod() {
		return authMethod;
	}

	public String getDescription() {
		return "OAuth 2.0 SSO Step";
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// A new factory on every call; each result is tagged with the OAuth 2.0 token factor
		// detail.
		return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.TOKEN_OAUTH2);
	}

	@Override
	public AuthenticationStepResult verifyAuthorizationResponse(final QueryString queryString) {
		Optional<OAuth2ClientSession> clientSession = stepSession.get().getClientSession();
		// Without a client session, initialize never ran, so this is reported as an unexpected
		// call rather than a failed login.
		if (clientSession.isEmpty()) {
			return stepResultFactory().failDueToUnexpectedCall("Client session not found. Authorization start required.").build();
		}
		Optional<OAuth2AuthorizationResponse> response = parseResponse(queryString);
		// A query that cannot be parsed is treated like any other failed authorization.
		if (response.isEmpty()) {
			return authenticationFailed();
		}

		LOG.debug(String.format("OAuth 2.0 authorization response received for provider %s", LogUtil.quote(providerId.id())));

		Optional<OAuth2AuthorizationSuccessResponse> success = response.get().successResponse();
		// A response without a success part is taken to hold an error response; its orElseThrow
		// depends on that.
		if (success.isEmpty()) {
			return handleError(response.get().errorResponse().orElseThrow());
		}
		// Exchanges the success response for a credential; an empty result is an ordinary
		// authorization failure.
		Optional<OAuth2Credential> credential = communicator.getCredential(clientSession.get(), success.get());
		if (credential.isEmpty()) {
			return authenticationFailed();
		}
		IdentificationResult result = oAuth2SsoIdentificationService.identify(credential.get());
		// Only USER_NOT_FOUND is handled here; if neither registration nor a red flag is
		// configured, the failure falls through to handleIdentificationResult and is converted
		// there.
		if (result.hasError(IdentificationFailure.IdentificationError.USER_NOT_FOUND)) {
			if (registrationService.isPresent()) {
				// store credential in step session for later use, and prompt user for confirmation
				stepSession.get().setCredential(credential.get());
				// to avoid credentials from being leaked, refresh token is deleted from session
				stepSession.get().clearClientSession();
				// The flow stays on this step until acknowledge is called, which reads the
				// credential stored above.
				return confirmationRequired();
			} else if (missingAccountLinkRedFlag.isPresent()) {
				// The red flag path ends in success without identity result data; the attribute
				// records provider, subject taken from the username and account info for later
				// linking.
				flowSession.get().raiseRedFlag(missingAccountLinkRedFlag.get());
				OAuth2MissingAccountLinkFlowSessionAttribute missingAccountLinkFlowSessionAttribute =
						new OAuth2MissingAccountLinkFlowSessionAttribute(providerId, accountSub(credential.get().getUsername()), accountInfoProvider.accountInfo(credential.get()));
				flowSession.get().flowAttributes().putOrMergeAttribute(missingAccountLinkFlowSessionAttribute);
				LOG.info("User could not be identified using account linking. Raised missing account link red flag in flow session.");
				return stepResultFactory().success().build();
			}
		}
		// Reached for identified users, for failures other than USER_NOT_FOUND and for unhandled
		// USER_NOT_FOUND.
		return handleIdentificationResult(result, credential.get());
	}

	@Override
	public AuthenticationStepResult acknowledge() {
		// get credential from step session and register user
		Optional<AutoRegisteredUser> autoRegisteredUser = registrationService.flatMap(service -> stepSession.get().getCredential().map(service::createAutoRegisteredUser));

		if (autoRegisteredUser.isEmpty()) {
			return stepResultFactory().failDueToUnexpectedCall("Invalid state. No credential found in session.").build();
		}

		// The orElseThrow cannot throw here, because a non-empty autoRegisteredUser implies the
		// service was present.
		IdentificationResult result = registrationService.orElseThrow().persistAndLinkAutoRegisteredUser(autoRegisteredUser.get());
		// Uses the credential carried by the registered user, so the success path stores the same
		// data as a direct login.
		return handleIdentificationResult(result, autoRegisteredUser.get().getCredential());
	}

	private AuthenticationStepResult confirmationRequired() {
		// The prompt is built with isFailedFactor(false), and messageId is added only when
		// configured.
		AuthenticationStepResultBuilder result = stepResultFactory()
				.stay(MESSAGE_ACKNOWLEDGMENT_REQUIRED)
				.isFailedFactor(false);
		messageId.ifPresent(id -> result.addAdditionalAttribute("messageId", id.getId()));
		return result.build();
	}

	private static Optional<OAuth2AuthorizationResponse> parseResponse(final QueryString queryString) {
		try {
			// A parse exception is logged with its message and reported as empty, never rethrown.
			return Optional.of(OAuth2AuthorizationResponse.oAuth2AuthorizationResponse(queryString));
		} catch (OAuth2ParseException e) {
			LOG.info(String.format("Failed to parse OAuth 2.0 authorization response: %s", e.getMessage()));
			return Optional.empty();
		}
	}

	private AuthenticationStepResult handleError(final OAuth2AuthorizationErrorResponse response) {
		// The provider's error text passes through LogUtil.logSafeString before being logged.
		LOG.info(String.format("Received OAuth 2.0 authorization failure response: %s", LogUtil.logSafeString(response.textRepresentation())));
		return authenticationFailed();
	}

	private AuthenticationStepResult authenticationFailed() {
		// Every OAuth failure in this step, whether parse, provider error or failed exchange,
		// yields this same result.
		return stepResultFactory()
				.fail(OAUTH2_CLIENT_AUTHORIZATION_FAILED)
				.isFailedFactor(false)
				.build();
	}

	private AuthenticationStepResult handleIdentificationResult(final IdentificationResult result, OAuth2Credential credential) {
		// Failures are logged to the signing and helpdesk logs only when the result still names a
		// user identity; the converter maps the failure using USERNAME_REQUIRED as the action.
		if (result.isFailure()) {
			result.getUserIdentity().ifPresent(id -> logFailure(id, result.getFailure().orElseThrow().error()));
			AuthenticationStepResultBuilder stepResult = IdentificationResultConverter
					.convertToAuthStepResult(
							result.getFailure().orElseThrow(),
							stepResultFactory(),
							USERNAME_REQUIRED
					);
			return stepResult.isFailedFactor(false).build();
		}
		// A result that is not a failure must carry a user identity, otherwise orElseThrow throws.
		final UserIdentity userIdentity = result.getUserIdentity().orElseThrow();
		// The flow attribute is stored before the logout attribute, so a FailureException from the
		// logout step leaves the flow attribute in place.
		addCredentialAttributeToSession(credential);
		addLogoutPropagationAttribute(credential);

		// successful
		logSuccess(userIdentity);
		// The identity is handed on as internal result data rather than as a visible attribute.
		return stepResultFactory().success()
				.internalResultData(new UserIdentificationResultData(userIdentity))
				.build();
	}

	private void addLogoutPropagationAttribute(@SuppressWarnings("TypeMayBeWeakened") OAuth2Credential credential) {
		if (logoutPropagationService.isPresent() && logoutPropagationService.get().isEnabled()) {
			// An enabled logout propagation service requires an OpenID Connect credential; any
			// other type throws FailureException out of the calling method.
			if (!(credential instanceof OpenIDConnectCredential oidcCredential)) {
				throw new FailureException("Credential is not of type OpenIDConnect credential");
			}
			// Stores a one-element list holding the logout URI the service derives from the ID
			// token.
			var logoutAttribute = new LogoutPropagationAttribute(List.of(logoutPropagationService.get().provideLogoutUri(oidcCredential.idToken())));
			userSession.get().addUserSessionAttribute(logoutAttribute);
		}
	}

	private void addCredentialAttributeToSession(final OAuth2Credential oAuth2Credential) {
		// The username, roles, context data and access token always go in; the ID token is added
		// only for OpenID Connect credentials.
		var attribute = OAuth2CredentialAuthenticationFlowSessionAttribute.builder()
				.providerId(providerId)
				.username(oAuth2Credential.getUsername())
				.roles(oAuth2Credential.getUserRoles())
				.contextData(contextData(oAuth2Credential))
				.accessToken(oAuth2Credential.accessToken());
		if (oAuth2Credential instanceof OpenIDConnectCredential) {
			attribute.idToken(((OpenIDConnectCredential) oAuth2Credential).idToken());
		}
		// putOrMergeAttribute combines this attribute with an existing one of the same kind
		// instead of failing on a repeat.
		flowSession.get().flowAttributes().putOrMergeAttribute(attribute.build());
	}

	private static Map<String, Object> contextData(final OAuth2Credential credential) {
		// Maps each attribute key to its value, e.g. keys email and name give email to its value
		// and name to its value; Collectors.toMap throws on a duplicate key or a null value.
		return credential.getAttributeKeys().stream().collect(Collectors.toMap(Function.identity(), credential::getAttributeValue));
	}

	private OAuth2Language oauth2Language() {
		// Uses the current locale's BCP 47 tag, such as de-CH, to select the language passed in
		// the authorization request.
		return OAuth2Language.oAuth2Language(locale.get().toLanguageTag());
	}

	private URI buildAuthzCodeRequestUrl(final OAuth2ClientSession clientSession) {
		// The communicator builds the request from the client session and language, and toURI
		// turns it into the redirect target.
		return communicator.buildAndPrepareAuthzCodeRequest(clientSession, oauth2Language()).toURI();
	}

	private void logSuccess(final UserIdentity userIdentity) {
		// The signing log fills the id into the format string, while the helpdesk entry gets the
		// id as a separate argument and keeps the ${affectedUser} placeholder in its text.
		signingLogger.log("User '%s' was successfully identified using OAuth 2.0.", userIdentity.id());
		helpdeskLogger.log(userIdentity.id(), "User ${affectedUser} was successfully identified using OAuth 2.0.");
	}

	private void logFailure(final UserIdentity userIdentity, final IdentificationFailure.IdentificationError error) {
		// One format string serves both logs; the helpdesk call passes the user id twice, first as
		// its own argument and then as the first format value.
		final String logMessage = "Identification of user '%s' failed, additional information: %s";
		signingLogger.log(logMessage, userIdentity.id(), error);
		helpdeskLogger.log(userIdentity.id(), logMessage, userIdentity.id(), error);
	}

}
