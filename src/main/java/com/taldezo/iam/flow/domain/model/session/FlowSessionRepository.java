package com.taldezo.iam.flow.domain.model.session;

import com.taldezo.iam.flow.api.domain.model.session.FlowSession;

/** Used internally by the Flow subsystem */
public interface FlowSessionRepository {
	/**
	 * Not Optional: callers always get a session object back.
	 */
	FlowSession getCurrentOrPrepareFirstFlowSession();
}
