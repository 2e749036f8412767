package com.taldezo.iam.oauth2.domain.model.accountlinking;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;

/**
 * Flow step that links the current user to the external account stored in the flow session.
 */
public interface MissingAccountLinkStep extends FlowStep {

}
