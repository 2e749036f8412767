package com.taldezo.iam.authentication.domain.service.password;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.common.domain.model.password.PasswordAuthenticationResult;

/**
 * Factory that constructs an {@link AuthenticationStepResultBuilder} from a {@link PasswordAuthenticationResult}.
 *
 */
public interface PasswordAuthenticationStepResultFactory {
	/**
	 * Constructs an {@link AuthenticationStepResultBuilder} from a {@link PasswordAuthenticationResult} object.
	 */
	AuthenticationStepResultBuilder createFromResult(PasswordAuthenticationResult result);
}
