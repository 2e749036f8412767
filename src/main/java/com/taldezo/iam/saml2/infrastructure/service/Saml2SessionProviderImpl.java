/*
 * Invalidates a caller-supplied federation session through the SessionManager provider, using the
 * current request and response.
 */
package com.taldezo.iam.saml2.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Request;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Response;
import com.sun.identity.plugin.session.SessionException;
import com.sun.identity.plugin.session.SessionManager;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public class Saml2SessionProviderImpl implements Saml2SessionProvider {

	private final Provider<Saml2Request> request;
	private final Provider<Saml2Response> response;

	@Inject
	public Saml2SessionProviderImpl(Provider<Saml2Request> request, Provider<Saml2Response> response) {
		this.request = request;
		this.response = response;
	}

	@Override
	public void invalidateSession(FlowFederationSession flowFederationSession) {
		try {
			SessionManager.getProvider().invalidateSession(flowFederationSession, request.get(), response.get());
		} catch (SessionException e) {
			// Unlike Saml2FlowFederationSessionTerminationServiceImpl, a failed invalidation here
			// is rethrown as a FailureException instead of being ignored.
			throw new FailureException(e);
		}
	}
}
