/*
 * Holds the settings of a flow selection condition that is meant to match when FIDO was the login
 * method, read from the authTokenId of an earlier Transaction Approval Parameter Step. Its license
 * restriction names the FIDO module. Unlike the other condition configs in this package, the class
 * is not final, so it can be subclassed. Lombok generates its builder, its constructors and its
 * getter.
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
 * The condition is true, if FIDO was used for login.
 */
@Plugin(description = "Flow selection condition that selects the subflow if FIDO was used for login (as determined by "
        + "the authTokenId provided in a preceding Transaction Approval Parameter Step).",
        displayName = "FIDO was used for login (Transaction Approval only)")

@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FidoAuthTokenIdSelectionConditionConfig implements FlowConditionConfig {

    /**
     * Sets whether the condition is true when the login method cannot be determined. The
     * annotation declares "true" as the default for the optional property. Direct construction
     * with the builder or the no-argument constructor, however, starts from false. The getter that
     * Lombok generates is isSelectableIfNoAuthTokenIdPresent().
     */
    @Getter
    @BooleanProperty(displayName = "Selectable If Login Method Unknown",
            description = "If this flag is set, the condition is always true (i.e. the option is selectable) "
                    + "if the login method is unknown.",
            optional = true, defaultValue = "true")
    private boolean selectableIfNoAuthTokenIdPresent;

}
