/*
 * Declares storage operations for the flow federation session: read it as an Optional, create one,
 * put, update or remove it.
 */
package com.taldezo.iam.saml2.domain.model.session;

import java.util.Optional;

public interface FlowFederationSessionRepository {

	Optional<FlowFederationSession> getFederationSession();

	void removeFederationSession();

	void putFederationSession(FlowFederationSession federationSession);

	void updateFederationSession(FlowFederationSession federationSession);

	FlowFederationSession createNewFederationSession();

}
