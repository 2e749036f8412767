/*
 * Holds the settings for a flow-selection condition that checks for a Matrix card. It has a single
 * TanService reference, and Lombok generates the getter, builder and constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.core.misc.tanserver.service.TanService;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Has Matrix Card",
        description = "Flow selection condition that selects the subflow depending on whether the user has an active Matrix card.")
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
public class MatrixCredentialConditionConfig implements FlowConditionConfig {

    /**
     * The only setting here marked optional = true, so code reading it through the getter must
     * allow for null.
     */
    @PluginProperty(optional = true, description = "The tan service plugin to be used.")
    private TanService tanService;

}
