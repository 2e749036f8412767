/*
 * Holds the settings of a flow selection condition that is meant to match when mTAN was the login
 * method, read from the authTokenId of an earlier Transaction Approval Parameter Step. It is
 * registered as a plugin and limited to the TransactionApproval license module. Lombok annotations
 * generate the builder, the no-argument constructor, the all-arguments constructor and the getter.
 */
package com.taldezo.iam.transactionapproval.application.configuration.selection;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The condition is true, if mTAN was used for login.
 */
@Plugin(
        description = "Flow selection condition that selects the subflow if mTAN was used for login (as determined by "
                + "the authTokenId provided in a preceding Transaction Approval Parameter Step).",
        displayName = "mTAN was used for login (Transaction Approval only)"
)
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class MtanAuthTokenIdSelectionConditionConfig implements FlowConditionConfig {

    /**
     * Controls the result when the login method is unknown. Configured through the plugin, the
     * optional property defaults to "true". Built in code through the builder or the no-argument
     * constructor, the field stays false unless it is set. Callers read it through the Lombok
     * getter isSelectableIfNoAuthTokenIdPresent().
     */
    @Getter
    @BooleanProperty(description = "If this flag is set, the condition is always true (i.e. the option is selectable) if "
            + "the login method is unknown.",
            displayName = "Selectable If Login Method Unknown", optional = true, defaultValue = "true")
    private boolean selectableIfNoAuthTokenIdPresent;
}
