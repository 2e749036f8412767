package com.taldezo.iam.common.api.domain.model.authentication.factor;

import java.util.Optional;

/**
 * Read-only context information about the individual authentication factors used in an authentication attempt.
 * Containing information about the used factor, the outcome of the individual validation executed and optional details
 * of the concrete instance of the factor.<br>
 * Remark: An instance of this factor will only be maintained in the context as long as there is a need to validate them.
 * So when their own validation and validation for factor combined factors are successfully executed, the instances are
 * removed from the authentication context again.
 */
public interface AuthenticationFactorUsage {

	AuthenticationFactor factor();

	/**
	 * Optional, since only some factors carry instance details.
	 */
	Optional<AuthenticationFactorDetail> factorDetail();

	/**
	 * Outcome of this factor's own validation only; combined-factor checks are separate.
	 */
	boolean success();

}
