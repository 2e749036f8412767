/*
 * Declares a terms-of-service flow step whose three operations each return a step result, with
 * actions asking for retrieval or acceptance and one error for denied terms.
 */
package com.taldezo.iam.flow.shared.domain.model.termsofservice;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface TermsOfServiceStep extends FlowStep {

	StepResult retrieve();

	StepResult deny();

	StepResult acceptRetrieved();

	enum TermsOfServiceAction implements StepAction {
		TERMS_OF_SERVICES_RETRIEVAL_REQUIRED,
		TERMS_OF_SERVICES_ACCEPT_REQUIRED
	}

	enum TermsOfServiceError implements StepError {
		TERMS_OF_SERVICES_DENIED
	}

}
