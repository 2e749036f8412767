/*
 * Ends the federation session that belongs to the current request. It looks the session up through
 * the SessionManager provider, then invalidates it with the injected request and response. Any
 * SessionException from either step is swallowed, so this never fails the caller.
 */
package com.taldezo.iam.saml2.infrastructure.service;

import com.taldezo.iam.saml2.domain.service.Saml2FlowFederationSessionTerminationService;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Request;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Response;
import com.sun.identity.plugin.session.SessionException;
import com.sun.identity.plugin.session.SessionManager;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class Saml2FlowFederationSessionTerminationServiceImpl implements Saml2FlowFederationSessionTerminationService {

	private final Provider<Saml2Request> request;
	private final Provider<Saml2Response> response;

	@Inject
	Saml2FlowFederationSessionTerminationServiceImpl(Provider<Saml2Request> request, Provider<Saml2Response> response) {
		this.request = request;
		this.response = response;
	}

	@Override
	public void terminateSession() {
		try {
			// One try covers both the getSession lookup and the invalidation. A failure in either
			// is discarded, which lets later cleanup steps run regardless.
			SessionManager.getProvider().invalidateSession(SessionManager.getProvider().getSession(request.get()), request.get(), response.get());
		} catch (SessionException e) {
			// failures while invalidating the federation session are ignored
			return;
		}
	}
}
