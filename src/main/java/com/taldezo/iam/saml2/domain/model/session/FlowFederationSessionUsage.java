/*
 * Classifies a federation session into one of three usage types, or returns an empty Optional when
 * it reports none.
 */
package com.taldezo.iam.saml2.domain.model.session;

import java.util.Optional;

public interface FlowFederationSessionUsage {

	enum FlowFederationSessionType {
		IDP_ONLY,
		SP_ONLY,
		IDP_AND_SP
	}

	Optional<FlowFederationSessionType> usageOf(FlowFederationSession session);
}
