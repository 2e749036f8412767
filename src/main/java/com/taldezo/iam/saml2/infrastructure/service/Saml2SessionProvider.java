/*
 * Contract for invalidating a given flow federation session.
 */
package com.taldezo.iam.saml2.infrastructure.service;

import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;

public interface Saml2SessionProvider {

	void invalidateSession(FlowFederationSession flowFederationSession);
}
