/*
 * Extends the common user-data step configuration with a pair of step actions that signal whether
 * editing the data is required or only possible. DEFAULT_USER_DATA_EDIT_ACTIONS maps the pair onto
 * the two constants of the nested enum.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.application.configuration.userdata.CommonUserDataStepConfig;

public interface CommonDataEditStepConfig extends CommonUserDataStepConfig {

    /**
     * Provides the action codes signalling that editing the data is required or possible.
     */
    interface NextDataEditActions {
        StepAction editRequired();
        StepAction editPossible();
    }

    NextDataEditActions DEFAULT_USER_DATA_EDIT_ACTIONS = new NextDataEditActions() {
        @Override
        public StepAction editRequired() {
            return DefaultNextDataEditActionCodes.USER_DATA_EDIT_REQUIRED;
        }

        @Override
        public StepAction editPossible() {
            return DefaultNextDataEditActionCodes.USER_DATA_EDIT_POSSIBLE;
        }
    };

    /**
     * The constants implement StepAction, so the default actions return them directly.
     */
    enum DefaultNextDataEditActionCodes implements StepAction {
        USER_DATA_EDIT_POSSIBLE,
        USER_DATA_EDIT_REQUIRED
    }
}
