/*
 * Resolves the audit token for the current authentication in a fixed order of preference. A token
 * already stored in the user session comes first, then one set as a flow attribute during the
 * authentication flow. Otherwise a new token is created for the authenticated user through
 * AuditTokenFactory. A token taken from the flow or newly created is written to the user session,
 * so later calls find it first. Each collaborator is held as a Provider and fetched with get()
 * only at the moment it is used.
 */
package com.taldezo.iam.login.infrastructure.service.session;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttribute;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthenticationAuditTokenFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthenticationAuditTokenUserSessionFlowAttribute;
import com.taldezo.iam.login.application.service.session.AuditTokenFactory;
import com.taldezo.iam.login.domain.model.session.AuditToken;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.NonNull;

public final class AuthenticationAuditTokenServiceImpl implements AuthenticationAuditTokenService {

	private static final ELogger LOG = ELoggerFactory.getLogger(AuthenticationAuditTokenServiceImpl.class);

	private final Provider<AuditTokenFactory> auditTokenFactory;
	private final Provider<PrincipalInfo> principalInfo;
	private final Provider<UserSession> userSession;
	private final Provider<FlowAttributeRepository> flowAttributeRepository;

	@Inject
	public AuthenticationAuditTokenServiceImpl(
			@NonNull final Provider<AuditTokenFactory> auditTokenFactory,
			@NonNull final Provider<PrincipalInfo> principalInfo,
			@NonNull final Provider<UserSession> userSession,
			@NonNull final Provider<FlowAttributeRepository> flowAttributeRepository) {
		this.auditTokenFactory = auditTokenFactory;
		this.principalInfo = principalInfo;
		this.userSession = userSession;
		this.flowAttributeRepository = flowAttributeRepository;
	}

	@Override
	public Optional<AuditToken> getAuditToken() {
		// Both lookups run before the decision, so a flow token that loses to the session token
		// can still be reported in the log.
		final Optional<AuditToken> auditTokenFromUserSession = getAuditTokenFromUserSession();
		final Optional<AuditToken> auditTokenSetDuringAuthFlow = getAuditTokenSetDuringAuthFlow();

		// The session token wins: if the session holds A and the flow holds B, A is returned and B
		// is only logged as ignored.
		if (auditTokenFromUserSession.isPresent()) {
			auditTokenSetDuringAuthFlow.ifPresent(auditToken -> logIgnoringAuditTokenSetDuringAuthFlow(auditToken,
					auditTokenFromUserSession.get()));

			return auditTokenFromUserSession;
		} else if (auditTokenSetDuringAuthFlow.isPresent()) {
			// The flow token is copied into the session, so the next call takes the first branch.
			addAuditTokenToUserSession(auditTokenSetDuringAuthFlow.get());

			return auditTokenSetDuringAuthFlow;
		} else {
			// The factory may return empty; nothing is stored then, and the next call attempts
			// creation again.
			final Optional<AuditToken> newAuditToken = createNewAuditToken();
			newAuditToken.ifPresent(this::addAuditTokenToUserSession);
			return newAuditToken;
		}
	}

	/**
	 * Rewraps the session attribute's raw value in a fresh AuditToken, and gives empty when the
	 * session has no such attribute.
	 */
	private Optional<AuditToken> getAuditTokenFromUserSession() {
		return getUserSessionAttribute(AuthenticationAuditTokenUserSessionFlowAttribute.class)
				.map(AuthenticationAuditTokenUserSessionFlowAttribute::getAuditToken)
				.map(AuditToken::new);
	}

	private Optional<AuditToken> getAuditTokenSetDuringAuthFlow() {
		return flowAttributeRepository.get()
				.tryGetAttribute(AuthenticationAuditTokenFlowAttribute.class)
				.map(AuthenticationAuditTokenFlowAttribute::getAuditToken)
				.map(AuditToken::new);
	}

	private Optional<AuditToken> createNewAuditToken() {
		// The new token is tied to the id of the principal's authenticated identity.
		final UserId userId = principalInfo.get().tryGetAuthenticatedIdentity().id();
		return auditTokenFactory.get().createAuditToken(userId);
	}

	private void addAuditTokenToUserSession(final AuditToken auditToken) {
		userSession.get().addUserSessionAttribute(
				AuthenticationAuditTokenUserSessionFlowAttribute.authenticationAuditTokenUserSessionFlowAttribute(auditToken.getValue()));
	}

	/**
	 * Matches session attributes by runtime type; findAny returns an arbitrary match if several
	 * exist and empty if none.
	 */
	private <T extends FlowAttribute<?>> Optional<T> getUserSessionAttribute(final Class<T> attributeClass) {
		return userSession.get()
				.userSessionAttributes()
				.stream()
				.filter(attributeClass::isInstance)
				.map(attributeClass::cast)
				.findAny();
	}

	/**
	 * Both token values go through logSafeQuote before they are formatted into the message.
	 */
	private void logIgnoringAuditTokenSetDuringAuthFlow(final AuditToken auditTokenSetDuringAuthFlow,
			final AuditToken auditTokenFromUserSession) {
		final String warningMsg = "Ignoring audit token value %s set during flow, using value %s from user session.";
		LOG.info(String.format(warningMsg, LogUtil.logSafeQuote(auditTokenSetDuringAuthFlow),
				LogUtil.logSafeQuote(auditTokenFromUserSession)));
	}
}
