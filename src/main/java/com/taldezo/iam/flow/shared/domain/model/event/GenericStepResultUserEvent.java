/*
 * Event recording the result of a flow step for a known user: the result type, an optional error,
 * an optional action and a map of extra attributes. It passes a fixed description and the user id
 * to AbstractUserEvent, reports GENERIC_STEP_RESULT as its type, and exposes its fields through
 * GenericStepResultEvent accessors. Values are stored as given and returned unchanged.
 */
package com.taldezo.iam.flow.shared.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.domain.model.event.AbstractUserEvent;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.event.FlowEventTypes;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.Optional;

public class GenericStepResultUserEvent extends AbstractUserEvent implements GenericStepResultEvent {
  private final StepResult.StepResultType stepResultType;
  private final Optional<StepError> stepError;
  private final Optional<StepAction> stepAction;
  /**
   * The map reference is kept as passed and handed out by additionalAttributes(); no copy is made
   * here.
   */
  private final Map<String, Object> additionalAttributes;

  public GenericStepResultUserEvent(
      EventCreationData eventCreationData,
      UserId userId,
      StepResult.StepResultType stepResultType,
      Optional<StepError> stepError,
      Optional<StepAction> stepAction,
      Map<String, Object> additionalAttributes) {
    // Every instance shares this description; only the user id and creation data vary.
    super(eventCreationData, "Generic Step Result With User", userId);
    this.stepResultType = stepResultType;
    this.stepError = stepError;
    this.stepAction = stepAction;
    this.additionalAttributes = additionalAttributes;
  }

  public EventType type() {
    // The type is the same for every instance, whatever result type it carries.
    return FlowEventTypes.GENERIC_STEP_RESULT;
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  public StepResult.StepResultType stepResultType() {
    return stepResultType;
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  public Optional<StepError> stepError() {
    return stepError;
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  public Optional<StepAction> stepAction() {
    return stepAction;
  }

  @SuppressFBWarnings(justification = "generated code")
  public Map<String, Object> additionalAttributes() {
    return additionalAttributes;
  }
}
