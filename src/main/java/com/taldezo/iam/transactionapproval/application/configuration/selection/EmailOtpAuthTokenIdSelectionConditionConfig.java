/*
 * Holds the settings of a condition that is meant to hold when Email OTP was the login method,
 * read from the authTokenId that an earlier Transaction Approval Parameter Step supplies. It is
 * registered as a plugin under the TransactionApproval module license. Its only state is one
 * boolean, which Lombok exposes through a getter, a builder and both constructors.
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
 * The condition is true if the user logged in using Email OTP.
 */
@Plugin(description = "Condition that is fulfilled if Email OTP was used for login (as determined by "
        + "the authTokenId provided in a preceding Transaction Approval Parameter Step).",
        displayName = "Email OTP was used for login (Transaction Approval only)"
)
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class EmailOtpAuthTokenIdSelectionConditionConfig implements FlowConditionConfig {

    /**
     * Chooses the outcome when no authTokenId was provided. The property is optional with a
     * declared default of "true". In Java, an instance made by the builder or the no-argument
     * constructor without this value keeps false. Lombok makes the field readable through
     * isSelectableIfNoAuthTokenIdPresent().
     */
    @Getter
    @BooleanProperty(displayName = "Selectable If Login Method Unknown",
            description = "If this flag is set, the condition is always true (i.e. the option is selectable) "
                    + "if the login method is unknown.",
            optional = true, defaultValue = "true")
    private boolean selectableIfNoAuthTokenIdPresent;
}
