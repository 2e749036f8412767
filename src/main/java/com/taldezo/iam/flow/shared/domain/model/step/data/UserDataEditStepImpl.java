/*
 * Every result is built around currentAction, which reruns validateAllData of the change services
 * each time, so the reported next action reflects the items edited so far. editData records items
 * one by one and merges their validation results. validate reports the state without leaving the
 * step. Only validateAndContinue ends the step with success, once all data is valid. Invalid data
 * yields a retryable VALIDATION_FAILED carrying the validation details.
 */
package com.taldezo.iam.flow.shared.domain.model.step.data;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonDataEditStepConfig;
import com.taldezo.iam.flow.shared.domain.model.item.UserDataItemsInfo;
import com.taldezo.iam.flow.shared.domain.service.user.EditableItemChangeServiceList;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Edits user data items through the configured change services. Edits are only recorded in the
 * flow; an Apply Changes Step persists them. Serves the user data edit step and the mTAN token
 * registration step, which differ in their services and next actions.
 */
@LogicForConfig(CommonDataEditStepConfig.class)
public final class UserDataEditStepImpl implements UserDataEditStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserDataEditStepImpl.class);

    /**
     * A provider, so the change service list is fetched on each use; the step keeps no items of
     * its own.
     */
    private final Provider<EditableItemChangeServiceList> changeServices;
    /**
     * Supplies the two actions the step can ask for: editRequired while data is invalid,
     * editPossible once it is valid.
     */
    private final CommonDataEditStepConfig.NextDataEditActions nextActions;

    @Inject
    public UserDataEditStepImpl(Provider<EditableItemChangeServiceList> changeServices,
                                CommonDataEditStepConfig.NextDataEditActions nextActions) {
        this.changeServices = changeServices;
        this.nextActions = nextActions;
    }

    @Override
    public StepResult initialize() {
        return stepResultFactory().stay(currentAction()).build();
    }

    @Override
    public StepResult retrieveEditInfo() {
        // The item infos are copied into an immutable list before they are handed out.
        return stepResultFactory().stay(currentAction())
                .resultData(new UserDataItemsInfo(List.copyOf(changeServices.get().getItemInfos())))
                .build();
    }

    @Override
    public StepResult editData(Map<String, Object> data) {
        // Every item is handled, so valid items are recorded even when others are rejected. A null
        // value removes the item.
        ValidationResult result = ValidationResult.valid();
        // All per-item results are merged into the one result. Example: for keys a (valid) and b
        // (not editable), the result carries the UNEXPECTED error for b and the step fails with a
        // retry. An empty map leaves the result valid, and the step simply stays.
        data.forEach((key, value) -> result.mergeWith(editItem(key, Optional.ofNullable(value))));
        if (!result.isValid()) {
            // The retry keeps currentAction as its next action, which is recomputed after the
            // edits.
            return validationFailed(result, currentAction());
        }
        return stepResultFactory().stay(currentAction()).build();
    }

    private ValidationResult editItem(String key, Optional<Object> value) {
        // Keys the services cannot handle are refused with UNEXPECTED instead of being passed on.
        // The key is quoted through LogUtil before it is logged.
        if (!changeServices.get().canHandle(key)) {
            LOG.debug("Item " + LogUtil.logSafeQuote(key) + " is not editable in this step");
            return ValidationResult.singleError(key, GenericError.UNEXPECTED);
        }
        return changeServices.get().handleItemChange(key, value);
    }

    @Override
    public StepResult validate() {
        // Unlike editData, a failure here always points to editRequired, and success only stays on
        // the step with editPossible.
        ValidationResult result = changeServices.get().validateAllData();
        if (!result.isValid()) {
            return validationFailed(result, nextActions.editRequired());
        }
        return stepResultFactory().stay(nextActions.editPossible()).build();
    }

    @Override
    public StepResult validateAndContinue() {
        ValidationResult result = changeServices.get().validateAllData();
        if (!result.isValid()) {
            return validationFailed(result, nextActions.editRequired());
        }
        // The only path in this class that leaves the step with success.
        return stepResultFactory().success().build();
    }

    /**
     * Edit is possible once all data is valid, required otherwise.
     */
    private StepAction currentAction() {
        // Each call reruns validateAllData over all items, so initialize, retrieveEditInfo and
        // editData each pay for one full validation.
        return changeServices.get().validateAllData().isValid() ? nextActions.editPossible() : nextActions.editRequired();
    }

    private StepResult validationFailed(ValidationResult result, StepAction nextAction) {
        return stepResultFactory().failRetry(GenericStepError.VALIDATION_FAILED, nextAction)
                .resultData(new ValidationStepResultData(result))
                .build();
    }

    @Override
    public String getDescription() {
        return "User Data Edit Step";
    }
}
