/*
 * Configures a flow step that has a user approve a transaction through Airlock 2FA. It builds on
 * the shared Airlock 2FA approval step config and adds a message provider, a push-to-all switch
 * and an optional short-lived Online QR Code mode. The private builder constructor hands the
 * shared fields to the superclass and keeps the rest here. A static validator passes the
 * short-lived settings to a shared validator. The nested classes answer the generic approval
 * step's action and error hooks. Each hook returns either one of this step's own enum values or a
 * shared default.
 */
package com.taldezo.iam.transactionapproval.application.configuration.airlock2fa;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.application.configuration.airlock2fa.validation.Airlock2FAShortLivedQrCodeConfigValidator;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.shared.api.application.configuration.message.Airlock2FAMessageProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FAApprovalStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.DefaultAirlock2FAApprovalStepActions;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.DefaultAirlock2FAApprovalStepErrors;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAApprovalStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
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

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

@Plugin(
    displayName = "Airlock 2FA Transaction Approval Step",
    description = "A flow step to perform transaction approval using Airlock 2FA.<p>The transaction data will be displayed on the Airlock 2FA app, where "
    + "the user can verify the data and approve the transaction if satisfied.</p>"
)
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Groups(
    openGroups = {"Basic Settings"},
    groupSequence = {"Basic Settings", "Short-Lived Online QR Code Settings", "Mobile Only Settings", "Tags/Guards", "Flow Control"}
)
@NextActions({Airlock2FATransactionApprovalStepConfig.Airlock2FATransactionApprovalStepActions.Actions.class, DefaultAirlock2FAApprovalStepActions.Actions.class})
@NoArgsConstructor
public final class Airlock2FATransactionApprovalStepConfig extends Airlock2FAApprovalStepConfig implements
                                                                                                   StepConfigForTransactionApprovalFlows {

    // This is the only property in this class marked as not optional. It is returned unchanged by
    // getMessageProvider.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(description = "Creates the message for transaction approval that will be displayed on the user's device.", optional = false)
    private Airlock2FAMessageProviderConfig messageProvider;

    // It is read only through isEnablePushToAll. When the property is not set, it defaults to
    // false.
    @BooleanProperty(
        displayName = "Enable Push-to-All",
        description = "If Push-to-All for One-Touch is enabled, device selection is never required for One-Touch. Push notifications "
                      + "are sent to all devices of a user and approval can be given on any of the devices.<p>The combination of Push-to-All and "
                      + "\"Lock User on Fraud\" could have undesired effects, because users might report fraud in legitimate use-cases.</p>"
                      + "<p>If an AuthTokenId is provided, notifications are only sent to the device specified in the AuthTokenId.</p>",
        defaultValue = "false",
        optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean enablePushToAll;

    // This switch gates the three int properties below. While it is false,
    // getShortLivedOnlineQrCodeSettings returns an empty Optional and those values are never read.
    @BooleanProperty(
        displayName = "Enable Short-Lived Online QR Codes",
        description = "<p>Whether to enable short-lived Online QR Codes. Unlike regular Online QR Codes, these are refreshed regularly, allowing for shorter individual validities.</p>\n"
                      + "<p>Shorter validities enhance security, since forwarding a QR code to victims and tricking them to scan the QR code becomes more difficult if the available time window is small.</p>",
        defaultValue = "false",
        optional = true
    )
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private boolean enableShortLivedOnlineQrCodes;

    // The overlap below counts toward this validity. With the defaults, a validity of 10 and an
    // overlap of 3 meet the described rule that the overlap must be smaller than half the
    // validity, because 3 < 5.
    @IntegerProperty(
        displayName = "QR Code Validity [s]",
        description = "<p>The maximum amount of time in seconds for which an Online QR Code is valid after it is first displayed to\n"
                      + "the end user (ignoring latency). This duration includes the time defined for the validity overlap.\n"
                      + "It only limits the time for scanning the QR code, not for the confirmation or approval afterwards.</p>\n"
                      + "<p><strong> Security Notice: The validity duration represents the attack window. Choosing a small validity makes\n"
                      + "attacks more difficult, in cases where an attacker attempts to forward a QR code to a victim for scanning.</strong></p>\n"
                      + "<p>This setting is only active if short-lived Online QR Codes are enabled.</p>",
        optional = true,
        minValue = 3,
        defaultValue = 10
    )
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private int shortLivedQrCodeValidity;

    // The minValue of 2 bounds this value only on its own. Under the described half-validity rule,
    // a validity of 10 allows an overlap of at most 4, since 5 is not smaller than 10 / 2. The
    // field name is also the property name in the validity group used by the validator below.
    @IntegerProperty(
        displayName = "QR Code Validity Overlap [s]",
        description = "<p>Defines the duration in seconds during which the previously displayed QR Code is still valid after being\n"
                      + "replaced by the next QR code in sequence.</p>\n"
                      + "<p>This provides time for pending requests to complete and ensures that a valid QR code is displayed at every\n"
                      + "moment in time, provided that there are no network or performance issues.</p>\n"
                      + "<p>The validity overlap must meet the following criteria:</p>\n"
                      + "<ul>\n"
                      + "<li>It must be smaller than half the overall validity of the QR code.</li>\n"
                      + "<li>It must be larger than the Loginapp UI polling interval (1s) plus the network latency (IAM backend &rarr;\n"
                      + "Loginapp UI plus Mobile Device &rarr; Futurae Backend).<br/>\n"
                      + "Note that the polling interval may differ for custom user interfaces.</li>\n"
                      + "</ul>\n"
                      + "<p>This setting is only active if short-lived Online QR Codes are enabled.</p>",
        optional = true,
        minValue = 2,
        defaultValue = 3
    )
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private int shortLivedQrCodeValidityOverlap;

    // This timeout is limited to the range 30 to 120 seconds. Its property name is passed as a
    // string literal to the shared validator in validateShortLivedQrCodeSettings, so renaming this
    // field means updating that literal too.
    @IntegerProperty(
        displayName = "Session Timeout [s]",
        description = "<p>Maximum duration in seconds during which short-lived Online QR Codes are displayed until a session timeout occurs.</p>\n"
                      + "<p>This setting is used exclusively for short-lived Online QR Codes. It has no effect if short-lived Online QR Codes are disabled.</p>",
        optional = true,
        minValue = 30,
        maxValue = 120,
        defaultValue = 60,
        exampleValues = {30, 60, 90}
    )
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private int shortLivedSessionTimeout;

    // Lombok generates a builder from this private constructor. The @Singular lists also get
    // one-element adders, for example approvalFactor for approvalFactors. The parameter order here
    // differs from the superclass constructor's order, as the super call shows.
    @Builder
    private Airlock2FATransactionApprovalStepConfig(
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
    ) {
        // Only the shared fields go up, in the superclass's own parameter order.
        // respectCooldownPeriod is listed among the step-specific parameters above but goes last
        // here.
        super(
            skipCondition,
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
            respectCooldownPeriod
        );
        // The step-specific fields are assigned after the super call, which Java requires. They
        // are stored without null or range checks, so a builder call that omits messageProvider
        // leaves it null.
        this.messageProvider = messageProvider;
        this.enablePushToAll = enablePushToAll;
        this.enableShortLivedOnlineQrCodes = enableShortLivedOnlineQrCodes;
        this.shortLivedQrCodeValidity = shortLivedQrCodeValidity;
        this.shortLivedQrCodeValidityOverlap = shortLivedQrCodeValidityOverlap;
        this.shortLivedSessionTimeout = shortLivedSessionTimeout;
    }

    // The static signature and the annotation are how this check is exposed as a configuration
    // validator. The vEnv argument is accepted but not forwarded.
    @ConfigurationValidator(localOnly = true)
    public static void validateShortLivedQrCodeSettings(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext ctx, Environment vEnv)
        throws ConfigurationException {
        // The string literals name this class's own properties: the session timeout field and the
        // approvalFactors builder parameter that goes up to the superclass. They must change
        // together with those names.
        Airlock2FAShortLivedQrCodeConfigValidator.runShortLivedSettingsValidation(
            "shortLivedSessionTimeout",
            Optional.of("approvalFactors"),
            config,
            env,
            ctx
        );
    }

    public Airlock2FAMessageProviderConfig getMessageProvider() {
        return messageProvider;
    }

    public boolean isEnablePushToAll() {
        return enablePushToAll;
    }

    // A new settings value is built from the three stored ints on every call, not cached. When the
    // feature is disabled, the ints are ignored whatever they hold.
    public Optional<Airlock2FAShortLivedOnlineQrCodeSettings> getShortLivedOnlineQrCodeSettings() {
        return enableShortLivedOnlineQrCodes
            ? Optional.of(
            Airlock2FAShortLivedOnlineQrCodeSettings.shortLivedOnlineQrCodeSettings(
                shortLivedQrCodeValidity,
                shortLivedQrCodeValidityOverlap,
                shortLivedSessionTimeout
            )
        )
            : Optional.empty();
    }

    // Implements the generic approval step's action hooks for this step. Two hooks return this
    // step's own OTP-related actions, and the other four fall back to the shared defaults.
    public static final class Airlock2FATransactionApprovalStepActions implements
                                                                               Airlock2FAApprovalStep.Airlock2FAApprovalStepActions {
        enum Actions implements StepAction {
            AIRLOCK_2FA_OTP_REQUIRED,
            AIRLOCK_2FA_POLLING_OR_OTP_REQUIRED
        }

        @Override
        public StepAction pollingRequired() {
            // Plain polling uses the shared action, unlike the QR OTP and polling-or-OTP cases
            // below.
            return DefaultAirlock2FAApprovalStepActions.Actions.AIRLOCK_2FA_POLLING_REQUIRED;
        }

        @Override
        public StepAction qrCodeOtpRequired() {
            // Answers the QR code OTP hook with this step's own AIRLOCK_2FA_OTP_REQUIRED rather
            // than a shared action.
            return Actions.AIRLOCK_2FA_OTP_REQUIRED;
        }

        @Override
        public StepAction pollingOrOfflineRequired() {
            // The hook is named for an offline case, but here it maps to the polling-or-OTP action
            // of this step.
            return Actions.AIRLOCK_2FA_POLLING_OR_OTP_REQUIRED;
        }

        @Override
        public StepAction deviceChoiceRequired() {
            // Device choice reuses the shared default action unchanged.
            return DefaultAirlock2FAApprovalStepActions.Actions.AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED;
        }

        @Override
        public StepAction mobileOnlyChallengeRetrievalRequired() {
            // The mobile-only challenge retrieval also reuses the shared default action.
            return DefaultAirlock2FAApprovalStepActions.Actions.AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_RETRIEVAL_REQUIRED;
        }

        @Override
        public StepAction passcodeRequired() {
            // Passcode entry is another hook that keeps the shared default action.
            return DefaultAirlock2FAApprovalStepActions.Actions.AIRLOCK_2FA_PASSCODE_REQUIRED;
        }
    }

    // Implements the generic approval step's error hooks. Three hooks map to this step's private
    // Errors enum, and deviceChoiceFailed maps to the shared default error.
    public static final class Airlock2FATransactionApprovalStepErrors implements
                                                                              Airlock2FAApprovalStep.Airlock2FAApprovalStepErrors {
        /**
         * The enum is private, so callers reach these errors only through the hook methods below.
         * The trailing comma after the last constant is legal Java.
         */
        private enum Errors implements StepError {
            AIRLOCK_2FA_OTP_WRONG,
            TRANSACTION_DENIED,
            AIRLOCK_2FA_PASSCODE_WRONG,
        }

        @Override
        public StepError qrCodeOtpWrong() {
            // A wrong QR code OTP is reported with this step's own error rather than a shared one.
            return Errors.AIRLOCK_2FA_OTP_WRONG;
        }

        @Override
        public StepError deviceChoiceFailed() {
            // Device choice failure is the only hook here that keeps the shared default error.
            return DefaultAirlock2FAApprovalStepErrors.Errors.AIRLOCK_2FA_DEVICE_CHOICE_FAILED;
        }

        @Override
        public StepError approvalFailed() {
            // In this step, a failed approval is reported as TRANSACTION_DENIED.
            return Errors.TRANSACTION_DENIED;
        }

        @Override
        public StepError passcodeWrong() {
            // A wrong passcode maps to this step's own error constant, even though the matching
            // passcode action comes from the shared defaults.
            return Errors.AIRLOCK_2FA_PASSCODE_WRONG;
        }
    }
}
