package com.taldezo.iam.techclientreg.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;

/**
 * Credential extraction step embeds logic for extracting a credential from an HTTP request for the purpose of Technical Client registration. The extracted
 * credential is then inserted to {@link RequestCredentialFlowAttribute} in session. The actual implementation determines how credential is looked for.
 */
public interface CredentialExtractionStep extends FlowStep {

}
