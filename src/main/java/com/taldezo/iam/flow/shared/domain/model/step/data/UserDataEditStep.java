/*
 * Flow step contract for editing user data: read the edit info, submit new values, validate, or
 * validate and continue.
 */
package com.taldezo.iam.flow.shared.domain.model.step.data;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.Map;

public interface UserDataEditStep extends FlowStep {

  StepResult retrieveEditInfo();

  StepResult editData(Map<String, Object> data);

  StepResult validate();

  StepResult validateAndContinue();
}
