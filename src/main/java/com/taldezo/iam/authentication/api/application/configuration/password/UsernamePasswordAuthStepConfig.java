/*
 * Configuration type for username and password steps, reusing the authentication flow step
 * configuration contract; UsernamePasswordAuthenticationStep binds to it through LogicForConfig.
 */
package com.taldezo.iam.authentication.api.application.configuration.password;

import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;

public interface UsernamePasswordAuthStepConfig extends StepConfigForAuthenticationFlows {

}
