/*
 * Holds the configuration for a non-interactive flow step that places an activation letter order,
 * passing the shared step settings up to AbstractFlowStepConfig and adding one reference to an
 * Airlock2FASettings object. The plugin annotations set how the step appears in the configuration
 * tool: its description, the group order with "Basic Settings" opened, and a license restriction
 * to the Airlock2FA module. An instance comes either from the Lombok no-argument constructor,
 * which leaves the settings field null, or from the builder-backed constructor. The implemented
 * interfaces mark the step as usable in authentication and public self-service flows.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Plugin(
        description = "<p>Step to non-interactively order an activation letter. " +
                "</br>This step doesn't create the letter, but places an order. " +
                "It is thus recommended to use 'Airlock 2FA Device Activation Letter Order (Batch)' for the 'Activation Letters' option in the 'Airlock 2FA Token Controller' to create the letters." +
                "</br>This step has to be added after an identifying step, e.g. a Password Authentication Step. "  +
                "Further, the user has to have an Airlock 2FA Account. " +
                "</p>" +
                "</br>When this step completes successfully, either a new letter order is created or a letter order is already pending.",
        displayName = "Airlock 2FA Activation Letter Order Step"
)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control"
        }
)
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
public final class Airlock2FALetterOrderStepConfig extends AbstractFlowStepConfig implements NonInteractiveStepConfig, StepConfigForAuthenticationFlows, StepConfigForPublicSelfServiceFlows {

    // Required (optional = false) and tied to the global plugin reference
    // globalAirlock2FASettings, so the configuration tool offers the shared global settings object
    // here; it sits in "Basic Settings", the group opened by default.
    @PluginProperty(
            displayName = "Airlock 2FA Settings",
            description = "Settings of Airlock 2FA.",
            optional = false,
            globalPluginReference = "globalAirlock2FASettings"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Airlock2FASettings airlock2FASettings;

    // Lombok generates a builder from this constructor's parameters. The first eight arguments go
    // to the superclass unchanged and in the same order, and only airlock2FASettings is kept here.
    // Nothing is checked, so null lists or settings are stored as given.
    @Builder
    public Airlock2FALetterOrderStepConfig(@Nullable FlowConditionConfig skipCondition, @Nullable FlowConditionConfig preCondition,
                                           boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
                                           Map<String, StepIdConfig> onFailureGotos,
                                           List<ValueMapProviderConfig> customResponseAttributes,
                                           List<ValueMapProviderConfig> customFailureResponseAttributes,
                                           Airlock2FASettings airlock2FASettings) {
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.airlock2FASettings = airlock2FASettings;
    }

    // Returns the stored reference as is, which is null for an instance built with no arguments
    // and never filled.
    public Airlock2FASettings getAirlock2faSettings() {
        return airlock2FASettings;
    }
}
