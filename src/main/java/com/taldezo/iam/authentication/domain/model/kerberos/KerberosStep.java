/*
 * A flow step that can answer a client unable to do Kerberos with a result of its own.
 */
package com.taldezo.iam.authentication.domain.model.kerberos;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface KerberosStep extends FlowStep {
  StepResult handleKerberosNotPossible();
}
