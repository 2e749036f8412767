/*
 * Configures a change handler, chosen in the handlers list of ApplyChangesStepConfig, that applies
 * an email change by storing the registered address in a named context-data item for the user.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.apply;

import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Configuration of the handler applying an email change.
 */
@Plugin(displayName = "Apply Email Change",
        description = "Applies an \"Email\" change by assigning the registered email address to the user as a"
            + " context-data value.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "UserProfileSelfService")
public class ApplyEmailChangeConfig implements ApplyChangeHandlerConfig {

    /**
     * Required by the plugin metadata (optional = false); with the Lombok no-args constructor it
     * stays null until set through the builder or the all-args constructor.
     */
    @PluginProperty(description = "Name of the context-data in which to store the email address in.",
            optional = false)
    private StringContextDataItemNameConfig contextDataName;
}
