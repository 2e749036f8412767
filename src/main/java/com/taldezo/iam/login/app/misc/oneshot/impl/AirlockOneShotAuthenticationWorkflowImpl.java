/*
 * Runs one one-shot login per request: it extracts a credential from the request, authenticates
 * it, records the outcome in audit, user trail and reporting logs, and on success fills the shared
 * OneShotContext before checking access and propagating identity. Expected failures end with an
 * error response written through the ErrorMapper at the step that fails, followed by a normal
 * return. Only authenticator and propagation errors surface as
 * AirlockOneShotAuthenticationWorkflowException. The OneShotContext is the shared state: it is
 * filled before the post-authentication steps so the propagator and the meta-information forwarder
 * can read it.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.authentication.factor.AuthenticationFactorConverter;
import com.taldezo.iam.common.domain.model.authentication.factor.ReportingDataUtil;
import com.taldezo.iam.common.domain.model.credential.CredentialInfo;
import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.util.ReportingFactor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.login.app.infrastructure.reporting.RequestEnvironmentReportingDataProvider;
import com.taldezo.iam.login.app.misc.LogTypes;
import com.taldezo.iam.login.app.misc.oneshot.AirlockMetaInformation;
import com.taldezo.iam.login.app.misc.oneshot.AirlockOneShotAccessChecker;
import com.taldezo.iam.login.app.misc.oneshot.AirlockOneShotAuthenticationWorkflow;
import com.taldezo.iam.login.app.misc.oneshot.AirlockOneShotAuthenticationWorkflowException;
import com.taldezo.iam.login.app.misc.oneshot.AirlockOneShotIdentityPropagation;
import com.taldezo.iam.login.app.misc.oneshot.ErrorMapper;
import com.taldezo.iam.login.app.misc.oneshot.OneShotContext;
import com.taldezo.iam.login.app.misc.session.UserIdentityInformation;
import com.taldezo.iam.login.app.misc.session.UserSpecificRoleTimeoutCalculator;
import com.taldezo.iam.reporting.api.domain.model.data.Action;
import com.taldezo.iam.reporting.api.domain.model.data.ActionStatus;
import com.taldezo.iam.reporting.api.domain.model.message.ReportingData;
import com.taldezo.iam.reporting.domain.model.ReportingDataFactory;
import com.taldezo.iam.reporting.domain.model.ReportingLogger;
import com.taldezo.iam.reporting.domain.model.data.RequestEnvironmentReportingData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;
import java.util.Optional;

import lombok.NonNull;

/**
 * Implementation of {@link AirlockOneShotAuthenticationWorkflow}
 */
public class AirlockOneShotAuthenticationWorkflowImpl implements AirlockOneShotAuthenticationWorkflow {

	private static final ELogger LOG = ELoggerFactory.getLogger(AirlockOneShotAuthenticationWorkflowImpl.class);

	/**
	 * Required collaborators; the class keeps nothing per request in fields, and request data
	 * travels in the OneShotContext argument instead.
	 */
	private final ErrorMapper mapper;
	private final CredentialExtractor extractor;
	private final Authenticator authenticator;
	private final AirlockOneShotAccessChecker accessChecker;
	private final AirlockOneShotIdentityPropagation idPropagator;
	private final AirlockMetaInformation airlockForwarder;
	/**
	 * Updated once per successful authentication, before the context is filled and before the
	 * access check runs.
	 */
	private final UserSpecificRoleTimeoutCalculator userSpecificRoleTimeouts;

	/**
	 * base constructor with all necessary wiring, inheritors may light on the delivered references
	 *
	 * @param mapper         the error mapper
	 * @param extractor      the extractor for extracting the credential from the request headers
	 * @param authenticator  the authenticator used to do the authentication
	 * @param accessChecker  the user access checker for checking the user roles
	 * @param idPropagator   the id propagator for propagating the user id or credentials
	 * @param airlockForwarder the airlock forwarder for forwarding meta information specific for the airlock one-shot modus
	 * @param userSpecificRoleTimeouts the timeout calculator for the user specific role timeouts
	 */
	public AirlockOneShotAuthenticationWorkflowImpl(
		@NonNull ErrorMapper mapper,
		@NonNull CredentialExtractor extractor,
		@NonNull Authenticator authenticator,
		@NonNull AirlockOneShotAccessChecker accessChecker,
		@NonNull AirlockOneShotIdentityPropagation idPropagator,
		@NonNull AirlockMetaInformation airlockForwarder,
		@NonNull UserSpecificRoleTimeoutCalculator userSpecificRoleTimeouts) {
		// Lombok's @NonNull on the parameters adds null checks, so construction fails with a
		// NullPointerException before these assignments if any collaborator is null.
		this.accessChecker = accessChecker;
		this.idPropagator = idPropagator;
		this.airlockForwarder = airlockForwarder;
		this.authenticator = authenticator;
		this.mapper = mapper;
		this.extractor = extractor;
		this.userSpecificRoleTimeouts = userSpecificRoleTimeouts;
	}

	/**
	 * When extraction fails, nothing further happens, because extractCredential has already
	 * written the error response. As a result, the AUTHN_LOGIN reporting entry is only logged once
	 * a credential was found.
	 */
	@Override
	public void authenticate(HttpServletRequest req, HttpServletResponse res, OneShotContext oneShotContext)
		throws AirlockOneShotAuthenticationWorkflowException {

		Optional<CredentialInfo> credentialInfo = extractCredential(req, res);
		if (credentialInfo.isPresent()) {
			LOG.debug("Successfully extracted credential of type "
				  + credentialInfo.get().getCredential().getClass().getSimpleName());

			// An empty result means the authenticator rejected the credential and the error
			// response is already written. An AuthenticatorException propagates from here before
			// any login reporting entry is logged.
			Optional<AuthenticationSuccessful> authResult = doAuthenticate(res, credentialInfo.get());

			// Both branches share these builders. On failure no authentee id is added, so the
			// FAILURE entry carries only the request environment data.
			ReportingData.ReportingDataBuilder reportingData = ReportingDataFactory.dataForAction(Action.AUTHN_LOGIN);
			RequestEnvironmentReportingData.RequestEnvironmentReportingDataBuilder
					requestEnvironmentReportingData = RequestEnvironmentReportingDataProvider.requestEnvironmentReportingData();

			if (authResult.isPresent()) {
				Authentee authentee = authResult.get().getAuthentee();
				LOG.debug("Successfully authenticated user " + authentee.getName());

				// update the user specific role timeouts for the authenticated user
				userSpecificRoleTimeouts.updateRoleTimeouts(authentee);
				// The context is filled before the access check, so a user later denied access
				// still leaves identity information, authentee and auth instant in the context.
				oneShotContext.setUserIdentityInformation(createUserIdentityInformation(authResult.get(), credentialInfo.get()));
				oneShotContext.setAuthentee(authentee);
				oneShotContext.setAuthInstant(Instant.now());

				// The provided id is the name as sent, before any transformation, while the
				// authentee id is the authenticated name; the two can differ.
				credentialInfo.get().getProvidedUsername().ifPresent(requestEnvironmentReportingData::authenteeProvidedId);
				requestEnvironmentReportingData.authenteeId(authentee.getName());

				ReportingLogger.log(
						reportingData
								.status(ActionStatus.SUCCESS)
								.build(),
						requestEnvironmentReportingData.build());

				// This must run before doPostAuthenticationSteps so the identity propagator can
				// read the password from the parameter map.
				addPasswordToContext(oneShotContext, credentialInfo.get());

				doPostAuthenticationSteps(req, res, oneShotContext, authentee);
			} else {
				ReportingLogger.log(
						reportingData
							.status(ActionStatus.FAILURE)
							.build(),
						requestEnvironmentReportingData.build());
			}
		}
	}

	/**
	 * Only a PasswordCredential contributes a parameter, and other credential types leave the map
	 * untouched. A null password removes any existing PASSWORD entry, following the rules of
	 * addIdentityPropagationParameter.
	 */
	private static void addPasswordToContext(OneShotContext context, CredentialInfo credentialInfo) {
		// TODO: This is to support certain identity propagation flavors where a certain password shall be
		// propagated. This would eventually be nicer with an IdPropagationContext...
		if (credentialInfo.getCredential() instanceof PasswordCredential) {
			PasswordCredential cred = (PasswordCredential) credentialInfo.getCredential();
			context.addIdentityPropagationParameter("PASSWORD", cred.getPassword());
		}
	}

	/**
	 * Return a user identity information object. The object contains the username that is to be displayed, the internal name and, optionally, the certificate subject DN.
	 */
	private static UserIdentityInformation createUserIdentityInformation(AuthenticationSuccessful authResult, CredentialInfo credentialInfo) {
		// The internal and displayed names can differ. For example, a user sending name A that a
		// transformer maps to B gets authName B and providedUsername A, unless the authenticator
		// put its own PROVIDED_USERNAME into the context data, which then takes precedence.
		String authName = authResult.getAuthentee().getName();
		String providedUsername;

		// Username to show in the mask
		if (authResult.getContextDataContainer().containsKey("PROVIDED_USERNAME")) {
			providedUsername = (String) authResult.getContextDataContainer().get("PROVIDED_USERNAME");
		} else {
			// This stays null when neither the context data nor the credential supplies a name.
			providedUsername = credentialInfo.getProvidedUsername().orElse(null);
		}
		// The certificate subject DN is included only when the credential carries one, which
		// selects the three-argument constructor.
		if (credentialInfo.getCertificateSubjectDn().isPresent()) {
			return new UserIdentityInformation(authName, providedUsername, credentialInfo.getCertificateSubjectDn().get());
		} else {
			return new UserIdentityInformation(authName, providedUsername);
		}
	}

	private Optional<CredentialInfo> extractCredential(HttpServletRequest req, HttpServletResponse res) {
		try {
			return Optional.of(extractor.extract(req));
		} catch (CredentialExtractor.CredentialExtractorException e) {

			LOG.info(LogTypes.AIRLOCK_ONESHOT, "Error extracting credential from request: " + e.getMessage());
			// The mapper writes the response before the empty result is returned, so callers must
			// not write another error for this case.
			mapper.credentialNotExtractable(res);
			return Optional.empty();
		}
	}


	/**
	 * Authenticates the credential and returns the authenticationSuccessful if the authN was successful,
	 *
	 * @throws AirlockOneShotAuthenticationWorkflowException if authenticator throws an exception
	 */
	private Optional<AuthenticationSuccessful> doAuthenticate(HttpServletResponse res,
		CredentialInfo credentialInfo) throws AirlockOneShotAuthenticationWorkflowException {
		Credential credential = credentialInfo.getCredential();
		try {
			// Authenticates within the authenticator's own session. The factor info derived from
			// the result feeds both the failure and the success reporting below.
			AuthenticationResult result = authenticator.authenticate(authenticator.getAuthenticationSession(),
				credential);
			AuthenticationFactorInfo factor = ReportingFactor.factor(result);

			// On the failure path, each factor is reported with request data that has no authentee
			// id, since none was established.
			if (!result.authenticationSucceeded()) {
				AuditLogger.log("Authentication failure"
					+ " for credential " + credential
					+ ": " + result.getDescription());

				RequestEnvironmentReportingData	reportingData =
						RequestEnvironmentReportingDataProvider.requestEnvironmentReportingData().build();

				factor.forEach(item -> ReportingLogger.log(
						ReportingDataUtil.reportingData(item),
						reportingData));

				// This relies on a result that did not succeed being an AuthenticationFailed, so
				// the mapper can derive the response from it.
				mapper.authenticationError(res, (AuthenticationFailed) result);
				return Optional.empty();
			}

			// On the success path, the reporting data carries the authenticated name and, when the
			// credential has one, the name as sent.
			RequestEnvironmentReportingData.RequestEnvironmentReportingDataBuilder requestReportingDataBuilder =
					RequestEnvironmentReportingDataProvider.requestEnvironmentReportingData().authenteeId(result.getAuthentee().getName());

			credentialInfo.getProvidedUsername().ifPresent(requestReportingDataBuilder::authenteeProvidedId);

			RequestEnvironmentReportingData reportingData =
					requestReportingDataBuilder
					.build();

			// Each factor is logged as a successful factor use, after converting its usage to the
			// reporting model.
			factor.forEach(item -> ReportingLogger.log(
					ReportingDataFactory.dataForSuccessfulFactorUse(
						AuthenticationFactorConverter.convertFactorUsage(item)).build(),
					reportingData));

			AuditLogger.log("Successfully authenticated user " + result.getAuthentee().getName()
				+ " using Airlock One-Shot authentication" + result.getAuthMethodShortDesc());

			// The user trail entry is gated by the access checker's flag; the same flag gates the
			// no-access entry in doPostAuthenticationSteps.
			if (accessChecker.isUserTrailLogEnabled()) {
				UserTrailLogger.log(result.getAuthentee().getName(), "Successfully authenticated" + result.getAuthMethodShortDesc());
			}

			return Optional.of((AuthenticationSuccessful) result);

		} catch (AuthenticatorException e) {
			// Only the credential type is logged, and no error response is written here. The
			// wrapped exception leaves the response to whoever handles it.
			LOG.warn(LogTypes.AIRLOCK_ONESHOT,"Error authenticating credential of type "
				+ LogUtil.quote(credential.getClass().getSimpleName()), e);

			throw new AirlockOneShotAuthenticationWorkflowException(e);
		}
	}

	private void doPostAuthenticationSteps(HttpServletRequest req, HttpServletResponse res, OneShotContext oneShotContext,
		Authentee authentee) throws AirlockOneShotAuthenticationWorkflowException {
		// The SUCCESS login entry has already been logged at this point, so a user denied here
		// still has a successful authentication record.
		if (!accessChecker.hasAccess(authentee)) {
			AuditLogger.log("User " + LogUtil.quote(authentee.getName()) + " has no access");
			if (accessChecker.isUserTrailLogEnabled()) {
				UserTrailLogger.log(authentee.getName(), "No access");
			}
			mapper.userHasNoAccess(res);
		} else {
			doIdentityPropagation(req, res, oneShotContext, authentee);
			// Meta information is added only after propagation returned normally. If propagation
			// throws, this call is skipped.
			airlockForwarder.addMetaInformationForSuccessfulAuthentication(res, authentee, oneShotContext);
		}
	}


	private void doIdentityPropagation(HttpServletRequest req, HttpServletResponse res,
			OneShotContext oneShotContext,
			Authentee authentee) throws AirlockOneShotAuthenticationWorkflowException {
		try {
			// Wrapping keeps the IdentityPropagatorException as the cause and adds a fixed
			// message.
			idPropagator.doIdentityPropagation(req, res, oneShotContext, authentee);
		} catch (IdentityPropagatorException e) {
			throw new AirlockOneShotAuthenticationWorkflowException("Error while executing identity propagation", e);
		}
	}


}
