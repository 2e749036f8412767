/*
 * Holds the settings of a flow selection condition that is meant to match when Airlock 2FA was the
 * login method, read from the authTokenId of an earlier Transaction Approval Parameter Step. The
 * plugin annotations expose it in configuration, and the license restriction ties it to the
 * Airlock2FA module. Lombok supplies the builder, the no-argument constructor, the all-arguments
 * constructor and the getter.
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
 * The condition is true, if Airlock 2FA was used for login.
 */
@Plugin(
        description = "Flow selection condition that selects the subflow if Airlock 2FA was used for login (as determined by "
                + "the authTokenId provided in a preceding Transaction Approval Parameter Step).",
        displayName = "Airlock 2FA was used for login (Transaction Approval only)"

)
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class Airlock2FAAuthTokenIdSelectionConditionConfig implements FlowConditionConfig {

    /**
     * Decides the result when no authTokenId is available. Lombok names the getter
     * isSelectableIfNoAuthTokenIdPresent(). The declared plugin default is "true", but a Java
     * boolean starts as false, so an object built with the no-argument constructor or the builder
     * holds false unless the value is set.
     */
    @Getter
    @BooleanProperty(description = "If this option is selected, the condition is always true (i.e. the option is selectable) if the login method is unknown.",
            displayName = "Selectable If Login Method Unknown", optional = true, defaultValue = "true")
    private boolean selectableIfNoAuthTokenIdPresent;

}
