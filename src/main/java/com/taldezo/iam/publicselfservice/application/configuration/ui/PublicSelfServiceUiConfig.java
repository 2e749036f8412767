/*
 * Holds the configuration of a public self-service flow's user interface, filled by the plugin
 * framework from the annotated fields or built through the Lombok builder and constructors. The
 * fields are shown in four display groups. Two static validators hand the cancellation-target and
 * completion checks to shared validator classes. getUiConfigMatching picks a customized step UI
 * for a step. It first looks for an entry bound to that step and the exact action, and otherwise
 * takes an entry bound to the step with no action requirement. Some getters wrap nullable fields
 * in Optional, while the others return the raw field, which may be null.
 */
package com.taldezo.iam.publicselfservice.application.configuration.ui;

import com.taldezo.iam.flow.api.application.configuration.MaintenanceMessageUiSettings;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.flow.ui.application.configuration.CancellationTargetConfigValidator;
import com.taldezo.iam.flow.ui.application.configuration.FlowRedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.FlowUiConfig;
import com.taldezo.iam.flow.ui.application.configuration.OnCompletedConfigValidator;
import com.taldezo.iam.flow.ui.application.configuration.OnCompletedRedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.PublicFlowRedirectTargetConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.Strings;

/**
 * Public self-service specific UI configuration holder.
 */
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Plugin(description = """
    User interface for a public self-service flow.\
    <p>Note that the corresponding public self-service flow must also be configured in order for this \
    user interface to be available.</p>""", displayName = "Public Self-Service UI")
@Groups(openGroups = {"Basic Settings", "On Flow Completion", "On Flow Cancellation", "On Flow Failure"},
      groupSequence = {"Basic Settings", "On Flow Completion", "On Flow Cancellation", "On Flow Failure"})
public class PublicSelfServiceUiConfig implements FlowUiConfig {

   // group: "Basic Settings"

   @PluginProperty(displayName = "Flow ID",
                   optional = false,
                   description = "The identifier of the public self-service flow that the user interface configuration refers to.")
   @GroupProperty(groupIdentifier = "Basic Settings")
   FlowIdConfig flowId;
   // Property key string equal to the name of the flowId field.
   public static final String FLOW_ID_PROPERTY = "flowId";

   // With @Singular the builder gets a customizedStepUi method that adds one entry, and build()
   // yields an empty list when none is added. The lookups below stream this list, so it must be
   // non-null before getUiConfigMatching is called, which an instance made by the no-args
   // constructor does not guarantee.
   @PluginListProperty(displayName = "Customized Step UIs",
                       optional = true,
                       description = "The user interface configuration for the steps. Note: if using standard IAM "
                           + "steps, no user interface has to be configured manually.")
   @GroupProperty(groupIdentifier = "Basic Settings")
   @Singular("customizedStepUi")
   List<PublicSelfServiceStepUiConfig> customizedStepUis;
   // Key equal to the customizedStepUis field name; PublicSelfServiceUiConfigValidator reads the
   // step UI list under this key and reports its constraint violations against it.
   public static final String CUSTOMIZED_STEP_UIS = "customizedStepUis";

   // The default of true comes from the property annotation; an instance created through the
   // builder or the no-args constructor without this value set holds the Java default false.
   @BooleanProperty(displayName = "Show Goto Buttons",
                    optional = true,
                    defaultValue = "true",
                    description = """
                        <p>Show Goto buttons for all configured Goto targets on all pages using default UIs of this flow. \
                        Clicking a Goto button will redirect to the corresponding Goto target. \
                        The Goto targets are configured in the flows themselves, not the UIs.</p>\
                        <p>For customized step UIs, Goto buttons have to be configured explicitly using the \
                        "Goto Button UI Element" plugin.</p>\
                        <p><b>Notice:</b> Goto buttons do not come with pre-defined labels. \
                        It is required to add i18n keys and values for each button manually. \
                        The key may looks as follows: '<tt>public-self-service.pages.actions.goto.&lt;currentStepId&gt;.&lt;targetStepId&gt;</tt>'.</p>""")
   @GroupProperty(groupIdentifier = "Basic Settings")
   boolean showGotoButtons;

   // Null when the property is not configured; getMaintenanceMessageUiSettings turns that into an
   // empty Optional.
   @PluginProperty(displayName = "Maintenance Message UI Settings",
                   optional = true,
                   description = "Settings to define if and how maintenance messages are displayed for this flow. "
                                       + "If this property is not set no maintenance messages are displayed for this flow.")
   @GroupProperty(groupIdentifier = "Basic Settings")
   MaintenanceMessageUiSettings maintenanceMessageUiSettings;

   // group: "On Flow Completion"

   @PluginProperty(displayName = "Completion Target",
                   optional = true,
                   description = """
                       The target to redirect to when the public self-service flow is successfully completed. \
                       If "Show Confirmation Page" is enabled, the page is displayed first and \
                       the redirect happens after clicking the "continue" button. \
                       If the confirmation page is disabled, this property is mandatory.""")
   @GroupProperty(groupIdentifier = "On Flow Completion")
   OnCompletedRedirectTargetConfig completionTarget;

   // group: "On Flow Cancellation"

   @PluginProperty(displayName = "Cancellation Target",
                   optional = true,
                   description = """
                       If configured, shows a cancel button on all pages, except the first, using default UIs of this flow. \
                       Clicking the cancel button will abort the flow and redirect to the configured target.\
                       <p>For customized step UIs, cancel buttons have to be configured explicitly using the \
                       "Cancel Button UI Element" plugin.</p>""")
   @GroupProperty(groupIdentifier = "On Flow Cancellation")
   PublicFlowRedirectTargetConfig cancellationTarget;

   // group: "On Flow Failure"

   @PluginProperty(displayName = "Flow Failure Target",
                   optional = true,
                   description = "Defines the redirect URL in the case of a failed flow. "
                               + "If not configured and the flow fails, the flow is restarted, unless it has failed immediately, in which case an error page is displayed.")
   @GroupProperty(groupIdentifier = "On Flow Failure")
   FlowRedirectTargetConfig flowFailureTarget;

   // Exposed through two getters, showCancelButtonOnFirstInteractiveStep and
   // isShowCancelButtonOnFirstPage, which return the same value.
   @BooleanProperty(displayName = "Show Cancel Button On First Page",
                    defaultValue = "false",
                    optional = true,
                    description = """
                        If enabled, displays the cancel button also on the first interactive page of the flow. \
                        This can be useful if the "Cancellation Target" redirects to another flow or \
                        external page. \
                        <p>Note that even if this flag is disabled, a cancel button on the first page is always shown \
                        when the first page is reached again during the flow, e.g. by a Goto.</p>""")
   @GroupProperty(groupIdentifier = "On Flow Cancellation")
   boolean showCancelButtonOnFirstPage;

   // As with showGotoButtons, the annotation default of true does not apply to instances built in
   // code, where the field starts as false.
   @BooleanProperty(displayName = "Show Confirmation Page",
                    defaultValue = "true",
                    optional = true,
                    description = """
                        If enabled, a confirmation page is shown after a completed public self-service. \
                        Otherwise, the user is directly redirected to the configured 'Completion Target' and \
                        a corresponding feedback message '<tt>public-self-service.pages.messages.completed</tt>' \
                        is shown.""")
   @GroupProperty(groupIdentifier = "On Flow Completion")
   boolean showConfirmationPage;
   private static final String SHOW_CONFIRMATION_PAGE_PROPERTY = "showConfirmationPage";

   /**
    * Validates the cancellation target configuration.
    */
   @ConfigurationValidator
   static void validateCancellationTarget(PluginConfiguration config, ConfigurationEnvironment env,
         ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
      // The check itself lives in CancellationTargetConfigValidator; this method only builds one
      // from the raw plugin configuration and runs it, so any ConfigurationException it throws
      // reaches the framework unchanged.
      new CancellationTargetConfigValidator(config, env, context).validate();
   }

   /**
    * Validates the flow completion configuration.
    */
   @ConfigurationValidator
   static void validateOnCompletedConfig(PluginConfiguration pc, ConfigurationEnvironment env,
         ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
      // Same pattern as the cancellation check, using OnCompletedConfigValidator on the raw
      // configuration.
      new OnCompletedConfigValidator(pc, env, context).validate();
   }

   /**
    * Returns the matching customized step UI or an empty optional if none is found.
    * Prioritized goal:
    *    <ul>
    *       <li>specific actions (if there is any)</li>
    *       <li>any actions (if there is any)</li>
    *    </ul>
    */
   public Optional<PublicSelfServiceStepUiConfig> getUiConfigMatching(StepId stepId,
         StepAction stepAction) {

      // The fallback is evaluated lazily through Optional.or, only when the specific search is
      // empty. Example: with entries A (step s1, no action) and B (step s1, action X), asking for
      // (s1, X) returns B. Asking for (s1, Y) finds no specific match and falls back to A, and
      // asking for step s2 returns empty.
      return findUiConfigMatchingSpecificStepAction(stepId, stepAction)
              .or(() -> findUiConfigMatchingAllStepActions(stepId));
   }

   // An unset maintenanceMessageUiSettings yields an empty Optional rather than null.
   public Optional<MaintenanceMessageUiSettings> getMaintenanceMessageUiSettings() {
      return Optional.ofNullable(maintenanceMessageUiSettings);
   }

   // The field is declared as PublicFlowRedirectTargetConfig but returned as a
   // FlowRedirectTargetConfig, so the former must be a subtype of the latter for this to compile.
   public Optional<FlowRedirectTargetConfig> getCancellationTarget() {
      return Optional.ofNullable(this.cancellationTarget);
   }

   // Reads the same field as getFlowFailureTarget, but wraps it in Optional instead of returning a
   // possibly null value.
   public Optional<FlowRedirectTargetConfig> getFlowFailureRedirectTarget() {
      return Optional.ofNullable(this.flowFailureTarget);
   }

   public boolean showCancelButtonOnFirstInteractiveStep() {
      return this.showCancelButtonOnFirstPage;
   }

   // Dereferences flowId without a check, so an instance built without a flow ID throws
   // NullPointerException here, even though the property is marked non-optional.
   public FlowId getFlowId() {
      return flowId.getId();
   }

   // Returns the field itself, not a copy.
   public List<PublicSelfServiceStepUiConfig> getCustomizedStepUis() {
      return customizedStepUis;
   }

   public boolean isShowGotoButtons() {
      return showGotoButtons;
   }

   public OnCompletedRedirectTargetConfig getCompletionTarget() {
      return completionTarget;
   }

   public FlowRedirectTargetConfig getFlowFailureTarget() {
      return flowFailureTarget;
   }

   public boolean isShowCancelButtonOnFirstPage() {
      return showCancelButtonOnFirstPage;
   }

   public boolean isShowConfirmationPage() {
      return showConfirmationPage;
   }

   private Optional<PublicSelfServiceStepUiConfig> findUiConfigMatchingSpecificStepAction(StepId stepId,
         StepAction stepAction) {
      // The first filter guarantees the later get() call has a value. A step matches when its step
      // ID is equal and its action name matches the required action's name case-sensitively.
      // findFirst makes list order decide between duplicate entries.
      return getCustomizedStepUis().stream()
                                   .filter(c -> c.getRequiredStepAction().isPresent())
                                   .filter(c -> stepId.equals(c.getStepId()) && Strings.CS.equals(stepAction.name(), c.getRequiredStepAction().get().name()))
                                   .findFirst();
   }

   // Only entries without an action requirement qualify, so a step-specific entry that did not
   // match the action is never reused here. The first such entry for the step in list order wins.
   private Optional<PublicSelfServiceStepUiConfig> findUiConfigMatchingAllStepActions(StepId stepId) {
      return getCustomizedStepUis().stream()
                                   .filter(c -> c.getRequiredStepAction().isEmpty())
                                   .filter(c -> stepId.equals(c.getStepId()))
                                   .findFirst();
   }
}
