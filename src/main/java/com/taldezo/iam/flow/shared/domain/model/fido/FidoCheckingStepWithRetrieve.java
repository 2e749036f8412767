/*
 * Adds to a FIDO checking step an operation that returns the authentication challenge as an
 * authentication step result.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;

public interface FidoCheckingStepWithRetrieve extends FidoCheckingStep {

    AuthenticationStepResult retrieveAuthenticationChallenge();
}
