/*
 * Configuration contract exposing a single accessor that returns a ClaimsValidator.
 */
package com.taldezo.iam.common.api.application.configuration.claims;

import com.taldezo.iam.common.api.domain.model.claims.ClaimsValidator;

public interface ClaimsValidatorConfig {

	ClaimsValidator getLogic();

}
