/*
 * Holds the configuration of a non-interactive flow step that raises a red flag when a flow
 * condition evaluates to true; its marker interfaces admit it to authorization, authentication,
 * user self-registration, public self-service, technical client registration and transaction
 * approval flows. The condition and red flag are plugin properties in the Basic Settings group.
 * The inherited step settings reach AbstractFlowStepConfig through the builder constructor. The
 * step has no failure branches: the constructor passes an empty goto map to the superclass, and
 * the class keeps its own empty map field.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTechClientRegFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@Plugin(description = "Non-interactive step that raises the configured red flag if the configured flow condition evaluates to true.")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@NoArgsConstructor
@Getter
public class RedFlagRaisingStepConfig extends AbstractFlowStepConfig
      implements StepConfigForAuthorizationFlows,
                 StepConfigForAuthenticationFlows,
                 StepConfigForUserSelfRegFlows,
                 StepConfigForPublicSelfServiceFlows,
                 StepConfigForTechClientRegFlows,
                 StepConfigForTransactionApprovalFlows,
                 NonInteractiveStepConfig {
   // Declared non-optional; the builder stores it from the flowConditionConfig parameter.
   @PluginProperty(description = "Defines the condition under which the configured red flag is raised.",
                   optional = false)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private FlowConditionConfig condition;

   // Declared non-optional; the builder stores it from the redFlagConfig parameter.
   @PluginProperty(description = "Red flag to be raised if the configured condition evaluates to true. This flag must then be handled by a later step.",
                   optional = false)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private RedFlagConfig redFlag;

   // Final and always the map from Collections.emptyMap(), so the generated getter exposes a
   // failure-goto map with no entries and no configuration can add any.
   @SuppressWarnings("FieldCanBeLocal")
   private final Map<String, StepIdConfig> onFailureGotos = Collections.emptyMap();

   // Lombok generates a builder whose setter methods carry the parameter names, so the condition
   // and flag are set with flowConditionConfig(...) and redFlagConfig(...). Parameters left unset
   // reach the constructor as null, and requiresActivation as false.
   @Builder
   RedFlagRaisingStepConfig(FlowConditionConfig skipCondition,
                            FlowConditionConfig preCondition,
                            boolean requiresActivation,
                            List<TagConfig> tagsOnSuccess,
                            FlowConditionConfig flowConditionConfig,
                            RedFlagConfig redFlagConfig,
                            @Nullable StepIdConfig stepId,
                            List<ValueMapProviderConfig> customResponseAttributes,
                            List<ValueMapProviderConfig> customFailureResponseAttributes) {
      // The sixth argument is the failure-goto map, fixed to empty here instead of being taken
      // from the caller.
      super(skipCondition,
            preCondition,
            requiresActivation,
            tagsOnSuccess,
            stepId,
            Collections.emptyMap(),
            customResponseAttributes,
            customFailureResponseAttributes);
      // Example: builder().flowConditionConfig(c).redFlagConfig(r).build() stores c in condition
      // and r in redFlag, and the skip and pre-conditions stay null.
      condition = flowConditionConfig;
      redFlag = redFlagConfig;
   }

}
