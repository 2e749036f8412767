package com.taldezo.iam.authentication.api.domain.model.risk.extractor;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistory;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;

import java.util.Optional;

/**
 * The context data for the risk extractors
 */
public interface RiskExtractorContext {
	/**
	 * Returns the {@link UserId} if the request has been identified or {@link Optional#empty()} otherwise.
	 */
	Optional<UserId> userId();

	/**
	 * Returns the login history for the user identified in the given request.
	 */
	LoginHistory loginHistory();

	/**
	 * Returns the request information.
	 */
	RequestAttributes requestAttributes();
}
