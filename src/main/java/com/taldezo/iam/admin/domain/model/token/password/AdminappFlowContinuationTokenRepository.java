package com.taldezo.iam.admin.domain.model.token.password;

import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationInformation;

/**
 * Allows to insert {@link FlowContinuationInformation} into data store.
 */
public interface AdminappFlowContinuationTokenRepository {

	/**
	 * Returns the information as stored, which callers should use instead of the argument.
	 */
	FlowContinuationInformation insert(FlowContinuationInformation info);
}
