package com.taldezo.iam.authentication.domain.model.migration;

import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Step that offers migration subflows. Each method below handles one user action while the step is
 * waiting for a choice.
 */
public interface MigrationSelectionStep extends FlowStep {

  enum MigrationStepActions implements StepAction {
    /**
     * The step stays on this action until the user selects, skips or rejects.
     */
    MIGRATION_SELECTION_REQUIRED
  }

  /** Errors that can occur during migration selection. */
  enum MigrationError implements StepError {
    SELECTION_FAILED
  }

  /** Retrieve the options for migrations associated with the user talking to the flow-engine */
  StepResult retrieveOptions();

  /** Select an option based on the user's selection of the named option. */
  StepResult select(Option option);

  /** Skip the migration during step execution */
  StepResult skip();

  /**
   * Reject the migration during step execution, as opposed to skipping it.
   */
  StepResult reject();
}
