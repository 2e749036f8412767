/*
 * Terminates sessions on logout in two stages. First, when the principal has a known identity and
 * a gateway configuration is present, it asks the existing-user-session-behavior logic to handle
 * the logout of that user id. Then it delegates the termination itself to the default termination
 * service. In terminateSessions, the delegate call depends on the federation session. With a
 * federation session, its clear-gateway-session-on-SLO flag chooses between a clear-based
 * termination and ending only the IAM session. Without one, the default termination runs.
 * terminateSessionsUsingClear runs the same first stage and then always takes the clear path.
 */
package com.taldezo.iam.authentication.application.service.flow.session;

import com.taldezo.iam.common.application.service.DefaultSessionTerminationService;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.domain.model.existingsessionbehavior.ExistingUserSessionBehaviorLogic;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Optional;

/**
 * Responsible for the termination of the local IAM session, taking the existing user session behavior and a federation
 * session into account.
 */
@Builder
public class AuthenticationSessionTerminationService implements SessionTerminationService {
	private static final ELogger LOG = ELoggerFactory.getLogger(AuthenticationSessionTerminationService.class);

	private final Provider<PrincipalInfo> principalInfo;
	/**
	 * An empty Optional here makes handleExistingUserSessionBehavior skip the logout handling,
	 * even for a known user.
	 */
	private final Provider<Optional<AirlockGatewayConfig>> airlockConfig;
	private final Provider<ExistingUserSessionBehaviorLogic> existingUserSessionBehavior;
	private final Provider<DefaultSessionTerminationService> defaultSessionTerminationService;
	private final Provider<FlowFederationSessionRepository> federationSessionRepository;

	@Inject
	public AuthenticationSessionTerminationService(
			Provider<PrincipalInfo> principalInfo,
			Provider<Optional<AirlockGatewayConfig>> airlockConfig,
			Provider<ExistingUserSessionBehaviorLogic> existingUserSessionBehavior,
			Provider<DefaultSessionTerminationService> defaultSessionTerminationService,
			Provider<FlowFederationSessionRepository> federationSessionRepository) {
		this.principalInfo = principalInfo;
		this.airlockConfig = airlockConfig;
		this.existingUserSessionBehavior = existingUserSessionBehavior;
		this.defaultSessionTerminationService = defaultSessionTerminationService;
		this.federationSessionRepository = federationSessionRepository;
	}

	@Override
	public void terminateSessions() {
		// The identity is read here, before any termination call is made on the delegate.
		handleExistingUserSessionBehavior();

		Optional<FlowFederationSession> federationSession = federationSessionRepository.get().getFederationSession();

		if (federationSession.isPresent()) {
			// Example: a federation session with the flag set to true leads to
			// terminateSessionsUsingClear on the delegate, and one with the flag false leads to
			// terminateOnlyIamSession.
			if (federationSession.get().isClearGatewaySessionOnSlo()) {
				defaultSessionTerminationService.get().terminateSessionsUsingClear();
			} else {
				defaultSessionTerminationService.get().terminateOnlyIamSession();
			}
		} else {
			// Only the case with no federation session reaches the delegate's plain
			// terminateSessions.
			defaultSessionTerminationService.get().terminateSessions();
		}
	}

	@Override
	public void terminateSessionsUsingClear() {
		handleExistingUserSessionBehavior();

		defaultSessionTerminationService.get().terminateSessionsUsingClear();
	}

	private void handleExistingUserSessionBehavior() {
		// Both conditions must hold. An anonymous principal or an empty gateway configuration only
		// produces the debug message. Inside the branch, ifPresent reads the identity again
		// through a fresh Provider get call rather than reusing the value checked here.
		if (principalInfo.get().getKnownIdentity().isPresent() && airlockConfig.get().isPresent()) {
			principalInfo.get().getKnownIdentity().ifPresent(
					userIdentity -> existingUserSessionBehavior.get().handleLogout(userIdentity.id()));
		} else {
			LOG.debug("Logging out unauthenticated user. Hence no deletion of the GSID is needed");
		}
	}
}
