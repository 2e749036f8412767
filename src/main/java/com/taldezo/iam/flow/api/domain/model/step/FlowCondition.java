package com.taldezo.iam.flow.api.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.impl.PluginDisplayNameReader;

import org.apache.commons.lang3.Strings;

/**
 * Provide a way to run flow step only when condition is fulfilled.
 * It allows expressing logic that would previously need to live inside the flow step itself
 * (and based on it throw an exception indicating the bad use case).
 */

@LogicForConfig(FlowConditionConfig.class)
public interface FlowCondition {

    /**
     * @return if true flow step will be run
     */
    boolean isFulfilled();

    /**
     * By default removes "Condition" suffix from class name.
     * Fallback to the simple class name if it does not end with "Condition".
     *
     * @return shortened and translated class name
     */
    default String displayName() {
        // The match is case-sensitive. Example: MfaCondition becomes Mfa, while Conditional is
        // left unchanged because it does not end with the suffix.
        final String conditionName = Strings.CS.removeEnd(getClass().getSimpleName(), "Condition");
        // The shortened name is only a lookup input. What is displayed comes from
        // PluginDisplayNameReader.
        return PluginDisplayNameReader.pluginDisplayName(conditionName);
    }
}
