/*
 * Holds the settings of a flow selection condition that is meant to match when Cronto was the
 * login method, read from the authTokenId of an earlier Transaction Approval Parameter Step. It is
 * exposed as a plugin and licensed under the TransactionApproval module. Lombok supplies its
 * builder, its constructors and its getter, and the class is final.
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
 * The condition is true, if Cronto was used for login.
 */
@Plugin(
        description = "Flow selection condition that selects the subflow if Cronto was used for login (as determined by "
                + "the authTokenId provided in a preceding Transaction Approval Parameter Step).",
        displayName = "Cronto was used for login (Transaction Approval only)"
)
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class CrontoAuthTokenIdSelectionConditionConfig implements FlowConditionConfig {

    /**
     * Tells the condition to evaluate as true when the login method is unknown. The plugin default
     * of "true" applies to configured properties, whereas the builder and the no-argument
     * constructor leave the field at the Java default of false. Lombok exposes the field through
     * isSelectableIfNoAuthTokenIdPresent().
     */
    @Getter
    @BooleanProperty(description = "If this flag is set, the condition is always true (i.e. the option is selectable) "
            + "if the login method is unknown.",
            displayName = "Selectable If Login Method Unknown", optional = true, defaultValue = "true")
    private boolean selectableIfNoAuthTokenIdPresent;
}
