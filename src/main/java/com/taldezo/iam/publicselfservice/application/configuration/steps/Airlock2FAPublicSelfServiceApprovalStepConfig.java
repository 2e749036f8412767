/*
 * Holds the configuration of an Airlock 2FA approval step used in public self-service flows,
 * adding message, Push-to-All and short-lived Online QR code settings to the shared approval-step
 * configuration it extends. Instances are built through the Lombok builder on the private
 * constructor, which hands the common step settings to the superclass and keeps the step-specific
 * ones in this class. The annotations on the class and its fields give the configuration framework
 * display names, groups, defaults and bounds for each property. A static validator checks the
 * short-lived QR code settings through a shared validator. The three short-lived timing values
 * reach callers only as one settings object, and only when the feature is switched on.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.application.configuration.airlock2fa.validation.Airlock2FAShortLivedQrCodeConfigValidator;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.Airlock2FAMessageProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FAApprovalStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.DefaultAirlock2FAApprovalStepActions;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Airlock 2FA approval step for public self-service flows.
 */
@Plugin(displayName = Airlock2FAPublicSelfServiceApprovalStepConfig.AIRLOCK_2FA_PUBLIC_SELF_SERVICE_APPROVAL_STEP_DISPLAY_NAME, description = "<p>This step allows using Airlock 2FA to approve operations in public self-service flows.</p>"
      + "<p>Note that unlike identity verification steps, approval steps require an existing user and cannot "
      + "prevent username enumeration (no stealth mode). It is therefore important that approval steps are only "
      + "used <em>after</em> an identity verification step.</p>")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Groups(
   openGroups = "Basic Settings",
   groupSequence = {
      "Basic Settings",
      "Short-Lived Online QR Code Settings",
      "Mobile Only Settings",
      "Tags/Guards",
      "Flow Control"
   }
)
@NextActions(DefaultAirlock2FAApprovalStepActions.Actions.class)
@NoArgsConstructor
public final class Airlock2FAPublicSelfServiceApprovalStepConfig
      extends Airlock2FAApprovalStepConfig
      implements StepConfigForPublicSelfServiceFlows {

   // Referenced by the class-level @Plugin annotation as the step's display name, so it must stay
   // a compile-time constant.
   public static final String AIRLOCK_2FA_PUBLIC_SELF_SERVICE_APPROVAL_STEP_DISPLAY_NAME =
         "Airlock 2FA Public Self-Service Approval Step";

   // Marked non-optional, unlike the other properties added here; the Lombok getter is the only
   // way callers read it.
   @PluginProperty(
         description = "Creates the message that will be displayed on the user's device.",
         optional = false)
   @GroupProperty(groupIdentifier = "Basic Settings")
   @Getter
   private Airlock2FAMessageProviderConfig messageProvider;

   // Defaults to false; the description warns that combining it with fraud locking may lock users
   // who report fraud during legitimate use.
   @BooleanProperty(
         displayName = "Enable Push-to-All",
         description = "If Push-to-All for One-Touch is enabled, device selection is never required for One-Touch. "
               + "Push notifications are sent to all devices of a user and approval can be given on any of the devices."
               + "<p>The combination of Push-to-All and \"Lock User on Fraud\" could have undesired effects, because "
               + "users might report fraud in legitimate use-cases.</p>",
         defaultValue = "false",
         optional = true)
   @GroupProperty(groupIdentifier = "Basic Settings")
   @Getter
   private boolean enablePushToAll;

   // No getter is generated for this flag: it only decides whether
   // getShortLivedOnlineQrCodeSettings returns settings or an empty Optional.
   @BooleanProperty(
         displayName = "Enable Short-Lived Online QR Codes",
         description = "<p>Whether to enable short-lived Online QR Codes. Unlike regular Online QR Codes, these are "
               + "refreshed regularly, allowing for shorter individual validities.</p>\n"
               + "<p>Shorter validities enhance security, since forwarding a QR code to victims and tricking them to "
               + "scan the QR code becomes more difficult if the available time window is small.</p>"
               + "<p>Note that this approval step should always be used after a verification step so that error "
               + "response delays are not active. With response delays being active, QR codes are displayed delayed "
               + "as well, which reduces their effective validity.</p>",
         defaultValue = "false",
         optional = true)
   @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
   private boolean enableShortLivedOnlineQrCodes;

   // Seconds, default 10, at least 3; the described total includes the overlap below, so with the
   // defaults a code is shown alone for 10 - 3 = 7 seconds before the next one also becomes valid.
   @IntegerProperty(
         displayName = "QR Code Validity [s]",
         description = "<p>The maximum amount of time in seconds for which an Online QR Code is valid after it is "
               + "first displayed to\nthe end user (ignoring latency). This duration includes the time defined for "
               + "the validity overlap.\nIt only limits the time for scanning the QR code, not for the confirmation "
               + "or approval afterwards.</p>\n<p><strong> Security Notice: The validity duration represents the "
               + "attack window. Choosing a small validity makes\nattacks more difficult, in cases where an attacker "
               + "attempts to forward a QR code to a victim for scanning.</strong></p>\n<p>This setting is only "
               + "active if short-lived Online QR Codes are enabled.</p>",
         optional = true,
         defaultValue = 10,
         minValue = 3)
   @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
   private int shortLivedQrCodeValidity;

   // Seconds, default 2 or more, default value 3; with the defaults the described rule holds,
   // because 3 is smaller than half the validity, 10 / 2 = 5.
   @IntegerProperty(
         displayName = "QR Code Validity Overlap [s]",
         description = "<p>Defines the duration in seconds during which the previously displayed QR Code is still "
               + "valid after being\nreplaced by the next QR code in sequence.</p>\n<p>This provides time for "
               + "pending requests to complete and ensures that a valid QR code is displayed at every\nmoment in "
               + "time, provided that there are no network or performance issues.</p>\n<p>The validity overlap must "
               + "meet the following criteria:</p>\n<ul>\n<li>It must be smaller than half the overall validity of "
               + "the QR code.</li>\n<li>It must be larger than the Loginapp UI polling interval (1s) plus the "
               + "network latency (IAM backend &rarr;\nLoginapp UI plus Mobile Device &rarr; Futurae Backend)."
               + "<br/>\nNote that the polling interval may differ for custom user interfaces.</li>\n</ul>\n"
               + "<p>This setting is only active if short-lived Online QR Codes are enabled.</p>",
         optional = true,
         defaultValue = 3,
         minValue = 2)
   @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
   private int shortLivedQrCodeValidityOverlap;

   // Seconds, bounded to 30 through 120 with default 60; like the other two timing values it has
   // no getter and is read only by getShortLivedOnlineQrCodeSettings.
   @IntegerProperty(
         displayName = "Session Timeout [s]",
         description = "<p>Maximum duration in seconds during which short-lived Online QR Codes are displayed until "
               + "a session timeout occurs.</p>\n<p>This setting is used exclusively for short-lived Online QR Codes. "
               + "It has no effect if short-lived Online QR Codes are disabled.</p>",
         optional = true,
         defaultValue = 60,
         minValue = 30,
         maxValue = 120,
         exampleValues = {30, 60, 90})
   @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
   private int shortLivedSessionTimeout;

   // Lombok generates a builder from this private constructor; the @Singular lists let callers add
   // approval factors, goto targets and dynamic activations one element at a time.
   // respectCooldownPeriod sits among the step-specific parameters but belongs to the superclass.
   @Builder
   private Airlock2FAPublicSelfServiceApprovalStepConfig(
      // @formatter:off
      FlowConditionConfig skipCondition,
      FlowConditionConfig preCondition,
      @Singular List<String> approvalFactors,
      boolean requiresActivation,
      List<TagConfig> tagsOnSuccess,
      @Nullable StepIdConfig stepId,
      @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
      @Singular List<DynamicStepActivationConfig> dynamicStepActivations,
      Map<String, StepIdConfig> onFailureGotos,
      List<ValueMapProviderConfig> customResponseAttributes,
      List<ValueMapProviderConfig> customFailureResponseAttributes,
      Airlock2FASettings airlock2faSettings,
      @Nullable String mobileOnlyRedirectUri,
      Airlock2FAMessageProviderConfig messageProvider,
      boolean enablePushToAll,
      boolean respectCooldownPeriod,
      boolean enableShortLivedOnlineQrCodes,
      int shortLivedQrCodeValidity,
      int shortLivedQrCodeValidityOverlap,
      int shortLivedSessionTimeout
      // @formatter:on
   ) {
      // The argument order must match the superclass constructor, with respectCooldownPeriod
      // passed last even though it is declared between the step-specific parameters.
      super(skipCondition,
            preCondition,
            approvalFactors,
            requiresActivation,
            tagsOnSuccess,
            stepId,
            interactiveGotoTargets,
            dynamicStepActivations,
            onFailureGotos,
            customResponseAttributes,
            customFailureResponseAttributes,
            airlock2faSettings,
            mobileOnlyRedirectUri,
            respectCooldownPeriod);
      // Stored as given, with no null check in this constructor even though the property is marked
      // non-optional.
      this.messageProvider = messageProvider;
      this.enablePushToAll = enablePushToAll;
      // The flag and the three timing values are stored as given: the constructor applies none of
      // the annotation bounds, so a builder caller can set values outside them.
      this.enableShortLivedOnlineQrCodes = enableShortLivedOnlineQrCodes;
      this.shortLivedQrCodeValidity = shortLivedQrCodeValidity;
      this.shortLivedQrCodeValidityOverlap = shortLivedQrCodeValidityOverlap;
      this.shortLivedSessionTimeout = shortLivedSessionTimeout;
   }

   // Static and driven only by the passed configuration objects, so it does not read the fields of
   // any instance; any ConfigurationException it gets from the shared validator propagates to the
   // caller.
   @ConfigurationValidator(localOnly = true)
   public static void validateShortLivedQrCodeSettings(
         PluginConfiguration configuration,
         ConfigurationEnvironment configurationEnvironment,
         ConfigurationContext context,
         Environment environment
   ) throws ConfigurationException {
      // Passes the property names as plain strings that match the fields shortLivedSessionTimeout
      // and approvalFactors, so renaming those fields needs the strings changed too;
      // approvalFactors is wrapped in Optional.of, so it is always supplied here.
      Airlock2FAShortLivedQrCodeConfigValidator.runShortLivedSettingsValidation("shortLivedSessionTimeout",
                                                                                Optional.of("approvalFactors"),
                                                                                configuration,
                                                                                configurationEnvironment,
                                                                                context);
   }

   // Bundles the three timing values into one settings object only when the feature is enabled, so
   // callers cannot read the timing values apart from the flag.
   public Optional<Airlock2FAShortLivedOnlineQrCodeSettings> getShortLivedOnlineQrCodeSettings() {
      // When disabled, the result is empty even though the three ints still hold their values;
      // when enabled with the defaults, the factory receives validity 10, overlap 3 and session
      // timeout 60.
      return enableShortLivedOnlineQrCodes
            ? Optional.of(Airlock2FAShortLivedOnlineQrCodeSettings.shortLivedOnlineQrCodeSettings(shortLivedQrCodeValidity,
                                                                                                 shortLivedQrCodeValidityOverlap,
                                                                                                 shortLivedSessionTimeout))
            : Optional.empty();
   }

}
