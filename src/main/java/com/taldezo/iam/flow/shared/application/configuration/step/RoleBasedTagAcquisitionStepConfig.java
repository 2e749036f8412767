/*
 * Carries the configuration of a non-interactive step for authentication and authorization flows
 * that derives flow tags from user roles. Role providers determine which roles count, and
 * roleToTagMappings assigns a tag to each role name; both are required plugin properties with at
 * least one element. Shared step settings, including a caller-supplied failure-goto map, go to
 * AbstractFlowStepConfig through the builder constructor, while the no-argument constructor leaves
 * every field unset.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * The description states that a user-identifying step must come first. The FindBugs suppression
 * covers fields that the no-argument constructor leaves uninitialized.
 */
@Plugin(description = "Non-interactive step which generates flow tags from user roles.<br/>" +
                      "Note that this step must be preceded by a user-identifying step.",
      displayName = "Role-based Tag Acquisition Step")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@NoArgsConstructor
@Getter
public class RoleBasedTagAcquisitionStepConfig extends AbstractFlowStepConfig
      implements StepConfigForAuthenticationFlows, StepConfigForAuthorizationFlows, NonInteractiveStepConfig {

   // Declared mandatory with at least one element. When built through the builder, it is an
   // immutable list filled by roleProvider(...) calls.
   @PluginListProperty(description = "Plugins to determine the roles which this provider considers. " +
                                     "These are only application-specific roles, not the Airlock Gateway (WAF) roles. " +
                                     "Typically, the \"All User Roles\" plugin would be configured. ",
         optional = false,
         minElements = 1)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private List<RoleProviderConfig> roleProviders;

   // Keys are role names and values are the tags those roles map to. Declared mandatory with at
   // least one entry.
   @PluginMapProperty(description = "Mapping of user roles to flow tags.", optional = false, minElements = 1)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private Map<String, TagConfig> roleToTagMappings;

   // tagOnSuccess(...), roleToTagMapping(role, tag) and roleProvider(...) each add one entry, and
   // the plural forms add whole collections. Because of @Singular, these collections are empty
   // rather than null when nothing is added. onFailureGotos has no @Singular, so it stays null if
   // unset. The constructor does not check the minElements limits.
   @Builder
   protected RoleBasedTagAcquisitionStepConfig(FlowConditionConfig skipCondition,
                                               FlowConditionConfig preCondition,
                                               boolean requiresActivation,
                                               @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
                                               @Nullable StepIdConfig stepId,
                                               Map<String, StepIdConfig> onFailureGotos,
                                               List<ValueMapProviderConfig> customResponseAttributes,
                                               List<ValueMapProviderConfig> customFailureResponseAttributes,
                                               @Singular Map<String, TagConfig> roleToTagMappings,
                                               @Singular List<RoleProviderConfig> roleProviders ) {
      // Unlike the red-flag step, this step forwards the caller's failure-goto map to the
      // superclass unchanged.
      super(skipCondition,
            preCondition,
            requiresActivation,
            tagsOnSuccess,
            stepId,
            onFailureGotos,
            customResponseAttributes,
            customFailureResponseAttributes);
      // Example: builder().roleToTagMapping("admin", t).roleProvider(p).build() stores a one-entry
      // map from admin to t and a one-element list holding p.
      this.roleToTagMappings = roleToTagMappings;
      this.roleProviders = roleProviders;
   }

}
