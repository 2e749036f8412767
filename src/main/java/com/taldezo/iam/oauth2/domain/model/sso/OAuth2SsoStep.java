package com.taldezo.iam.oauth2.domain.model.sso;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.flow.shared.domain.model.step.acknowledgemessage.AcknowledgeMessageStep;
import com.taldezo.iam.flow.shared.domain.model.step.oauth2.OAuth2AuthorizationVerifyingFlowStep;

/**
 * Marker type for OAuth2 SSO flow steps.
 */
public interface OAuth2SsoStep extends AuthenticationFlowStep, OAuth2AuthorizationVerifyingFlowStep, AcknowledgeMessageStep {
}
