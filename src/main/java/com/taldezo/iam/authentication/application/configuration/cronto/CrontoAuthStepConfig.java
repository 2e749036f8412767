/*
 * Defines the plugin configuration for an authentication-flow step that checks Cronto responses,
 * adding three push-related flags and a login message provider on top of the common Cronto
 * checking step settings. The plugin framework can create it through the public no-arg constructor
 * and fill the annotated properties, or code can build it through the Lombok builder on the
 * protected constructor. A static validator links the login-ID flag to the handler's push setup.
 * getSettings merges the local flags with the inherited handler and retry count into a
 * CrontoCheckingSettings for a LOGIN challenge.
 */
package com.taldezo.iam.authentication.application.configuration.cronto;

import com.taldezo.iam.common.api.application.configuration.cronto.CrontoMessageProviderConfig;
import com.taldezo.iam.core.domain.model.cronto.CrontoCheckingSettings;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.plugin.config.validation.CrontoConfigValidator;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CommonCrontoCheckingStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.message.DefaultCrontoLoginMessageProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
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
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Configuration for a cronto authentication step.
 */
@Plugin(description = "Configuration for a Cronto authentication flow step.", displayName = "Cronto Authentication Step")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@Groups(openGroups = "Basic Settings",
        groupSequence = { "Basic Settings",
                "Tags/Guards",
                "Flow Control",
                "Advanced Settings" })
@NextActions(CrontoCheckingStep.CrontoAuthStepActions.class)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
public class CrontoAuthStepConfig extends CommonCrontoCheckingStepConfig implements StepConfigForAuthenticationFlows {

    // Defaults to false when the property is omitted, and is copied unchanged into the settings
    // built by getSettings.
    @BooleanProperty(optional = true,
            defaultValue = "false",
            description = "<p>If this flag is set and there is no push-enabled device for the user, authentication is not possible.</p>"
                    + "<p>This feature may be used for mobile application logins, where showing a cryptogram on the same device is not appropriate.</p>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean authenticatePushDevicesOnly;

    // Only read by getSettings, which forwards it as is; like the other flags it is false unless
    // configured or passed to the builder.
    @BooleanProperty(optional = true,
            defaultValue = "false",
            description = "If enabled, the step also asks for push device selection "
                    + "if there is only one push device enabled. "
                    + "Since the selection always includes the \"offline\" option, "
                    + "this can be used for \"app-to-app\" setups, where push messages should never be sent.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean pushSelectionForSingleDevice;

    // Must stay equal to the name of the showLoginIdOnPush field, because the validator below
    // receives the property only by this string.
    private static final String FIELD_SHOW_LOGIN_ID_ON_PUSH = "showLoginIdOnPush";

    // Checked against the handler's push configuration by the validator below, so turning it on
    // can make the whole configuration fail validation.
    @BooleanProperty(optional = true,
            defaultValue = "false",
            displayName = "Show Login ID On Push",
            description = "<p>If this flag is set a random ID is generated and shown to the user during push login.</p>"
                    + "<p>The ID is shown on the Cronto device with the push message and on the login page, "
                    + "allowing the user to correlate a push message with a login session.</p>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean showLoginIdOnPush;

    // Discovered by the plugin framework through the annotation rather than called directly, so it
    // must stay static with this parameter list. It does no checks itself. Any constraint or type
    // violation comes from CrontoConfigValidator and propagates as the declared exceptions.
    @ConfigurationValidator
    static void checkPushIsEnabledWhenPushLoginIdIsEnabled(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        // The literal names the inherited handler property the validator checks. It has to match
        // that property's name just as the constant matches the flag.
        CrontoConfigValidator.validatePushIsEnabledWhenPushLoginIdIsEnabled(
                config, FIELD_SHOW_LOGIN_ID_ON_PUSH, "crontoHandler", env, context);
    }


    // When not configured, the framework default is DefaultCrontoLoginMessageProviderConfig.
    // getSettings does not include it, so callers read it through the Lombok getter.
    @PluginProperty(optional = true,
            defaultValue = DefaultCrontoLoginMessageProviderConfig.class,
            description = "Message provider to create the login message.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CrontoMessageProviderConfig messageProvider;

    // The parameter order feeds the generated builder and the super call. The first eleven, plus
    // maxResponseRetries and authenticationMethodId, belong to the parent and the remaining four
    // to this class.
    @Builder
    protected CrontoAuthStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, CrontoHandler crontoHandler,
            int maxResponseRetries, boolean authenticatePushDevicesOnly, boolean pushSelectionForSingleDevice,
            boolean showLoginIdOnPush, CrontoMessageProviderConfig messageProvider, String authenticationMethodId) {
        // The parent keeps the handler, retry count and authentication method id, and getSettings
        // reads the first two back through the inherited getters.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes,
                crontoHandler, maxResponseRetries, authenticationMethodId);
        // Only the four step-specific values are stored here. Builder calls that skip a flag pass
        // false, the primitive default.
        this.authenticatePushDevicesOnly = authenticatePushDevicesOnly;
        this.pushSelectionForSingleDevice = pushSelectionForSingleDevice;
        this.showLoginIdOnPush = showLoginIdOnPush;
        this.messageProvider = messageProvider;
    }


    // Builds a new settings object on each call. pushToAllDevices is always false and
    // challengeType is always LOGIN, so neither can be configured for this step. For example, with
    // showLoginIdOnPush true and maxResponseRetries 3, the result carries showLoginIdOnPush true,
    // retries 3, pushToAllDevices false and the configured handler.
    public CrontoCheckingSettings getSettings() {
        return CrontoCheckingSettings.builder()
                .authenticatePushDevicesOnly(authenticatePushDevicesOnly)
                .pushSelectionForSingleDevice(pushSelectionForSingleDevice)
                .pushToAllDevices(false)
                .showLoginIdOnPush(showLoginIdOnPush)
                .maxResponseRetries(getMaxResponseRetries())
                .crontoHandler(getCrontoHandler())
                .challengeType(CrontoHandler.CrontoChallengeType.LOGIN)
                .build();
    }


}
