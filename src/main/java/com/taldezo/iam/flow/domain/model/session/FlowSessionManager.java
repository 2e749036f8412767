/*
 * Read access to the current internal flow session, which may be absent.
 */
package com.taldezo.iam.flow.domain.model.session;

import java.util.Optional;

public interface FlowSessionManager {

	Optional<InternalFlowSession> getCurrentFlowSession();

	boolean hasCurrentFlow();
}
