/*
 * Defines the configuration for a Cronto transaction-approval flow step. It adds a required
 * message provider and three push-device flags to the options it inherits from the common Cronto
 * checking step config. getSettings combines these flags with the inherited retry count and
 * handler into a CrontoCheckingSettings fixed to the transaction-approval challenge type. The
 * builder constructor passes the shared step options to the superclass and stores the four local
 * fields. A static method marked as a configuration validator rejects setups that enable pushing
 * to all devices together with push selection for a single device.
 */
package com.taldezo.iam.transactionapproval.application.configuration.cronto;

import com.taldezo.iam.common.api.application.configuration.cronto.CrontoMessageProviderConfig;
import com.taldezo.iam.core.domain.model.cronto.CrontoCheckingSettings;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CommonCrontoCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Each property names its group through GroupProperty. The sequence sets the order of the groups,
 * and Basic Settings is the only group listed as open.
 */
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@Plugin(displayName = "Cronto Transaction Approval Step",
        description = "Configuration for a Cronto transaction approval flow step.")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@NextActions(CrontoCheckingStep.CrontoAuthStepActions.class)
@Getter
@NoArgsConstructor(access = AccessLevel.PUBLIC, force = true)
public class CrontoTransactionApprovalStepConfig extends CommonCrontoCheckingStepConfig
        implements StepConfigForTransactionApprovalFlows {

    // These display names are reused in the property annotations and inside the pushToAllDevices
    // description, so the description always names the same labels the user sees.
    private static final String AUTHENTICATE_PUSH_DEVICES_ONLY_DISPLAY_NAME = "Allow Push Devices Only";
    private static final String PUSH_SELECTION_FOR_SINGLE_DEVICE_DISPLAY_NAME = "Push Selection For Single Device";

    // The property is marked non-optional, so a configuration must supply a message provider. The
    // public no-argument constructor leaves it null.
    @PluginProperty(description = "Creates the message for transaction approval.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CrontoMessageProviderConfig messageProvider;

    // Defaults to false. It is passed unchanged into CrontoCheckingSettings by getSettings.
    @BooleanProperty(displayName = AUTHENTICATE_PUSH_DEVICES_ONLY_DISPLAY_NAME, defaultValue = "false", optional = true,
            description = "<p>If this flag is set and there is no push-enabled device for the user, transaction"
                    + " approval is not possible.</p>"
                    + "<p>This feature may be used for mobile application approvals, where showing a cryptogram on the"
                    + " same device is not appropriate.</p>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean authenticatePushDevicesOnly;
    private static final String PUSH_ONLY_FIELD = "authenticatePushDevicesOnly";

    @BooleanProperty(displayName = PUSH_SELECTION_FOR_SINGLE_DEVICE_DISPLAY_NAME, defaultValue = "false", optional = true,
            description = "If enabled, the step also asks for push device selection if there is only one push device"
                    + " enabled. Since the selection always includes the \"offline\" option, this can be used for"
                    + " \"app-to-app\" setups, where push messages should never be sent.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean pushSelectionForSingleDevice;
    // This property key must match the field name pushSelectionForSingleDevice.
    // validateSelectionSettings uses it to read the effective value and to build the error text.
    private static final String SELECTION_FOR_SINGLE_DEVIC_FIELD = "pushSelectionForSingleDevice";

    // validateSelectionSettings rejects this flag when pushSelectionForSingleDevice is also
    // enabled. Of the conditions in this description, that is the one it checks.
    @BooleanProperty(defaultValue = "false", optional = true,
            description = "If enabled, the step never asks for a device selection even when there is more then one push device available. "
                    + "To enable this feature, " + AUTHENTICATE_PUSH_DEVICES_ONLY_DISPLAY_NAME + " needs to be enabled "
                    + "and " + PUSH_SELECTION_FOR_SINGLE_DEVICE_DISPLAY_NAME + " needs to be disabled. "
                    + "In case a Auth Token ID was provided, the push notification is only sent to that device.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean pushToAllDevices;
    // This key must equal the field name pushToAllDevices. The validator reads its value through
    // it and reports violations against it.
    private static final String PUSH_TO_ALL_FIELD = "pushToAllDevices";

    // The result is built fresh on each call from the current field values and the inherited
    // getters. The caller receives a new settings object every time.
    public CrontoCheckingSettings getSettings() {
        // showLoginIdOnPush is always false here, and the challenge type is always
        // TRANSACTION_APPROVAL. Neither can be configured through this class.
        return CrontoCheckingSettings.builder()
                .authenticatePushDevicesOnly(authenticatePushDevicesOnly)
                .pushSelectionForSingleDevice(pushSelectionForSingleDevice)
                .pushToAllDevices(pushToAllDevices)
                .showLoginIdOnPush(false)
                .maxResponseRetries(getMaxResponseRetries())
                .crontoHandler(getCrontoHandler())
                .challengeType(CrontoHandler.CrontoChallengeType.TRANSACTION_APPROVAL)
                .build();
    }

    // Lombok generates a builder from this constructor. Any builder argument that is not set
    // arrives as null for objects, false for booleans and 0 for maxResponseRetries.
    @Builder
    @SuppressWarnings({"checkstyle:RedundantModifier", "squid:S107"})
    protected CrontoTransactionApprovalStepConfig(
            FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation,
            List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes,
            CrontoHandler crontoHandler,
            CrontoMessageProviderConfig messageProvider,
            int maxResponseRetries,
            boolean authenticatePushDevicesOnly,
            boolean pushSelectionForSingleDevice,
            boolean pushToAllDevices,
            String authenticationMethodId) {
        // The handler, retry count, authentication method ID and generic step options are kept by
        // the superclass. Only the message provider and the three flags are stored in this class.
        super(
                skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets, dynamicStepActivations,
                onFailureGotos, customResponseAttributes, customFailureResponseAttributes, crontoHandler, maxResponseRetries,
                authenticationMethodId);
        this.messageProvider = messageProvider;
        this.authenticatePushDevicesOnly = authenticatePushDevicesOnly;
        this.pushSelectionForSingleDevice = pushSelectionForSingleDevice;
        this.pushToAllDevices = pushToAllDevices;
    }

    // The parameters give the configuration, its environment and its context, which the value
    // reader needs to resolve each flag. The valenv parameter is not read.
    @ConfigurationValidator
    @SuppressWarnings("unused")
    public static void validateSelectionSettings(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valenv)
            throws ConfigurationException {
        // With pushToAllDevices false the check ends at once, whatever the other flag holds.
        // Example: pushToAllDevices false and pushSelectionForSingleDevice true passes.
        if (!BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, PUSH_TO_ALL_FIELD,
                env, context)) {
            return;
        }
        // Only reached when pushToAllDevices is true. With pushSelectionForSingleDevice true the
        // method throws. With it false the method returns normally, so true and false passes.
        if (BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, SELECTION_FOR_SINGLE_DEVIC_FIELD,
                env, context)) {
            // The violation is attributed to the pushToAllDevices property, and the message names
            // the conflicting field key.
            throw new PropertyConstraintViolationException(PUSH_TO_ALL_FIELD, config, env, context,
                    SELECTION_FOR_SINGLE_DEVIC_FIELD + " needs to be disabled to enable pushing to all devices.");
        }
    }
}
