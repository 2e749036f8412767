/*
 * Runs the final steps once a flow for accessing a target application has completed: it writes a
 * helpdesk log entry, propagates the authenticated identity to the target application, sets the
 * audit token and WAF credentials through the control cookie service, destroys the current
 * multi-flow, and, when session ticket persistence is bound, calls
 * terminateSessionAtEndOfRestRequest. Every collaborator is injected as a Provider and resolved
 * with get() at call time, not in the constructor. The log step reads the current flow session,
 * and it runs before the multi-flow is destroyed.
 */
package com.taldezo.iam.authentication.application.service.session;

import com.taldezo.iam.authentication.domain.model.idpropagation.CurrentTargetApplication;
import com.taldezo.iam.authentication.domain.model.session.SuccessfulAuthenticationMethods;
import com.taldezo.iam.authentication.domain.service.ApplicationAccessCompletedService;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.service.SessionService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.shared.domain.model.session.ProcessedRemovedRoles;
import com.taldezo.iam.flow.shared.domain.service.session.SessionTicketPersist;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.login.domain.model.session.AuditToken;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class ApplicationAccessCompletedServiceImpl implements ApplicationAccessCompletedService {

	private static final ELogger LOG = ELoggerFactory.getLogger(ApplicationAccessCompletedServiceImpl.class);

	private final Provider<MultiFlowManager> flowManager;
	private final Provider<CurrentTargetApplication> application;
	private final Provider<PrincipalInfo> principalInfo;
	private final Provider<AirlockControlCookieService> controlCookieService;
	private final Provider<Optional<AuditToken>> auditToken;
	private final Provider<HelpdeskLogger> helpdeskLogger;
	private final Provider<Optional<SessionTicketPersist>> userSessionPersistence;
	private final Provider<SessionService> sessionService;
	private final Provider<ProcessedRemovedRoles> processedRemovedRoles;

	@Inject
	public ApplicationAccessCompletedServiceImpl(
			Provider<MultiFlowManager> flowManager, Provider<CurrentTargetApplication> application, Provider<PrincipalInfo> principalInfo, Provider<AirlockControlCookieService> controlCookieService,
			Provider<Optional<AuditToken>> auditToken, Provider<HelpdeskLogger> helpdeskLogger, Provider<Optional<SessionTicketPersist>> userSessionPersistence, Provider<SessionService> sessionService,
			Provider<ProcessedRemovedRoles> processedRemovedRoles) {

		this.flowManager = flowManager;
		this.application = application;
		this.principalInfo = principalInfo;
		this.controlCookieService = controlCookieService;
		this.auditToken = auditToken;
		this.helpdeskLogger = helpdeskLogger;
		this.userSessionPersistence = userSessionPersistence;
		this.sessionService = sessionService;
		this.processedRemovedRoles = processedRemovedRoles;
	}


	@Override
	public void handleApplicationAccessCompleted() {
		// The description comes from the SuccessfulAuthenticationMethods attribute of the current
		// flow session. If there is no flow session or no such attribute, the value is "-", which
		// is not blank. In that case the log still says the user was "authenticated by '-'".
		LOG.debug("Handling completed authorization flow for application " + LogUtil.quote(application.get().getApplicationId()));

		// log successful authentication + authorization
		logSuccessfulAuthenticationAndAuthorization(userId(),
				flowManager.get().getCurrentFlowSession()
						.map(FlowSession::flowAttributes)
						.flatMap(attrs -> attrs.tryGetAttribute(SuccessfulAuthenticationMethods.class))
						.map(SuccessfulAuthenticationMethods::getDescription)
						.orElse("-"),
				application.get().getApplicationId().getApplicationId());

		// Identity propagation
		propagateIdentity();

		// SSO cookies
		setAuditTokenAndWafCredentials();

		// cleanup
		flowManager.get().destroyCurrentMultiFlow();

		// terminate the session if session tickets are persisted
		userSessionPersistence.get().ifPresent(wafPresent -> {
			// Only the presence of a SessionTicketPersist decides this step; its value is not
			// used.
			sessionService.get().terminateSessionAtEndOfRestRequest();
		});
	}

	/**
	 * isNotBlank is false for null, empty or whitespace. For any of these the "already
	 * sufficiently authenticated" message is chosen, and the method text is left out of it.
	 */
	private void logSuccessfulAuthenticationAndAuthorization(UserId username, String authMethodDesc, String applId) {
		if (StringUtils.isNotBlank(authMethodDesc)) {
			helpdeskLogger.get().log(username, "User '%s' is successfully authenticated by '%s' and is authorized to access application '%s'.",
					username, authMethodDesc, applId);
		} else {
			helpdeskLogger.get().log(username, "User '%s' was already sufficiently authenticated and is authorized to access application '%s'.",
					username, applId);
		}
	}

	private void propagateIdentity() {
		// Unlike userId(), the identity here is passed through ViolationException.checkPresent
		// with the message "expecting a userId" before it reaches the target application.
		application.get().propagateIdentity(ViolationException.checkPresent(principalInfo.get().getAuthenticatedIdentity(), "expecting a userId"));
	}

	private void setAuditTokenAndWafCredentials() {
		AirlockControlCookieService service = this.controlCookieService.get();
		// The audit token is set only when one is bound. Without one, the WAF credentials are
		// still added.
		auditToken.get().ifPresent(auditToken -> service.setAuditToken(auditToken.getValue()));
		List<WafCredential> wafCredentials = application.get().getWafCredentials();
		service.addCredentialsWithKeepSessionId(wafCredentials);

		// Each WAF credential name that was just added is removed from ProcessedRemovedRoles
		// through forgetRemovedRole. With an empty credential list nothing is forgotten.
		ProcessedRemovedRoles processed = this.processedRemovedRoles.get();
		wafCredentials.forEach(cred -> processed.forgetRemovedRole(cred.getCredentialName()));
	}

	private UserId userId() {
		// Calls id() directly on the result of tryGetAuthenticatedIdentity, without the presence
		// check used in propagateIdentity.
		return principalInfo.get().tryGetAuthenticatedIdentity().id();
	}

}
