/*
 * Every callback, whether an audit event or a setter for session, user, realm, method or request
 * context, returns at once. The class has no fields, so one instance keeps no state between the
 * library's calls.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import org.forgerock.openam.saml2.audit.SAML2EventLogger;

/**
 * Event logger handed to the library's SSO and logout profile calls. The library's audit events
 * are not recorded; the library's messages are logged through {@link LoggerImpl}.
 */
public final class Saml2EventLoggerImpl implements SAML2EventLogger {

	@Override
	public void auditAccessAttempt() {
		// not audited
	}

	@Override
	public void auditAccessSuccess() {
		// not audited
	}

	@Override
	public void auditAccessFailure(String errorCode, String message) {
		// not audited
	}

	@Override
	public void setSessionTrackingId(String trackingId) {
		// not audited
	}

	@Override
	public void setUserId(String userId) {
		// not audited
	}

	@Override
	public void setRealm(String realm) {
		// not audited
	}

	@Override
	public void setMethod(String method) {
		// not audited
	}

	@Override
	public void auditForwardToProxy() {
		// not audited
	}

	@Override
	public void auditForwardToLocalUserLogin() {
		// not audited
	}

	@Override
	public void setRequestId(String requestId) {
		// not audited
	}

	@Override
	public void setSSOTokenId(Object session) {
		// not audited
	}

	@Override
	public void setAuthTokenId(Object session) {
		// not audited
	}
}
